package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/** Implementation of {@link Dispatcher} that runs {@link FailureListener#onFailure()}. */
final class FailureListenerDispatcher<TResult> implements Dispatcher<TResult> {
	private final Executor executor;
	final Object lock = new Object();
	@GuardedBy("mLock")
	FailureListener listener;

	public FailureListenerDispatcher(Executor executor, FailureListener listener) {
		this.executor = executor;
		this.listener = listener;
	}

	/**
	 * Responsible for notifying the {@link FailureListener#onFailure()} listener,
	 * if it is set and the resolved task has neither succeeded nor been canceled.
	 * <p>
	 * <p>Will call the listener in the executor used when constructing this instance.
	 */
	@Override
	public final void dispatch(Task<TResult> task) {
		// Drains only happen after completion, so this passes only for completed tasks that are
		// neither successful nor canceled, i.e. failed ones.
		if (task.isSuccessful() || task.isCanceled()) {
			return;
		}
		synchronized (this.lock) {
			if (this.listener == null) {
				return;
			}
		}
		// The callback runs on the caller's executor, not necessarily on the completing thread.
		this.executor.execute(new FailureNotifier(this, task));
	}
}
