package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/** Implementation of {@link Dispatcher} that runs {@link TaskListener#onCanceled()}. */
final class CancelListenerDispatcher<TResult> implements Dispatcher<TResult> {
	private final Executor executor;
	final Object lock = new Object();
	@GuardedBy("mLock")
	TaskListener listener;

	public CancelListenerDispatcher(Executor executor, TaskListener listener) {
		this.executor = executor;
		this.listener = listener;
	}

	/**
	 * Responsible for notifying the {@link TaskListener#onCanceled()} listener,
	 * if it is set and the resolved task has been canceled.
	 *
	 * <p>Will call the listener in the executor used when constructing this instance.
	 */
	@Override
	public final void dispatch(Task task) {
		// Tasks that are not canceled are ignored here.
		if (task.isCanceled()) {
			// Only the null check holds the lock. The executor is called outside it, so a direct
			// executor does not run the listener while this lock is held.
			synchronized (this.lock) {
				if (this.listener == null) {
					return;
				}
			}

			// The listener is checked again when the notifier runs, because that may happen later
			// on another thread.
			this.executor.execute(new CancelNotifier(this));
		}
	}
}
