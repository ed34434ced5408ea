package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Provides utility members for Tasks using the {@link Task} APIs.
 */
public final class Tasks {

	/** An Executor that runs runnables directly on the calling thread. */
	public static final Executor DIRECT_EXECUTOR;

	static {
		new MainThreadExecutor();
		// Listeners given this executor run synchronously inside whichever call drains the queue.
		DIRECT_EXECUTOR = new DirectExecutor();
	}
}
