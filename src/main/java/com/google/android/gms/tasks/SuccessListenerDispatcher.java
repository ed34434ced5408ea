package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/** Implementation of {@link Dispatcher} that runs {@link SuccessListener#onSuccess()}. */
final class SuccessListenerDispatcher<TResult> implements Dispatcher<TResult> {
	private final Executor executor;
	final Object lock = new Object();
	@GuardedBy("mLock")
	SuccessListener<? super TResult> listener;

	public SuccessListenerDispatcher(Executor executor, SuccessListener<? super TResult> listener) {
		this.executor = executor;
		this.listener = listener;
	}

	/**
	 * Responsible for notifying the {@link SuccessListener#onSuccess()} listener,
	 * if it is set and the resolved task has completed successfully.
	 * <p>
	 * <p>Will call the listener in the executor used when constructing this instance.
	 */
	@Override
	public final void dispatch(Task<TResult> task) {
		// A successful task has completed with no exception.
		if (task.isSuccessful()) {
			synchronized (this.lock) {
				if (this.listener == null) {
					return;
				}
			}

			// The listener check happened under the lock, but the notifier rechecks it before
			// calling.
			this.executor.execute(new SuccessNotifier(this, task));
		}
	}
}
