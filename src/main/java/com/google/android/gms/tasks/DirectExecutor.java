/*
 * Executor that runs each runnable at once on the calling thread.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {

	@Override
	public final void execute(Runnable runnable) {
		runnable.run();
	}
}
