/*
 * Executor that posts each runnable to a Handler on the main looper, so it runs later on the main
 * thread, not inline.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

// Posts runnables to the main looper.
final class MainThreadExecutor implements Executor {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public MainThreadExecutor() {
	}

	@Override
	public final void execute(Runnable runnable) {
		this.mHandler.post(runnable);
	}
}
