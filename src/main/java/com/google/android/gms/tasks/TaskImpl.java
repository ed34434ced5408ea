/*
 * Task whose outcome is fixed once, by setResult or setException, under a private lock; after
 * that, queued listener dispatchers are drained against it. Each add-listener call enqueues a
 * dispatcher and then drains if the task is already complete, so a listener added late still
 * fires. The complete flag, result and exception are read and written under the same lock. The
 * canceled field is volatile and is read without it.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * {@link Task} that is completed through {@link #setResult} or {@link #setException} and then
 * notifies its enqueued listeners.
 */
public final class TaskImpl<TResult> extends Task<TResult> {

	private final Object lock = new Object();
	/**
	 * Holds one dispatcher per added listener; drain polls each out of the queue, so a dispatcher
	 * fires at most once.
	 */
	private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();
	private volatile boolean canceled;
	@GuardedBy("mLock")
	private boolean complete;
	@GuardedBy("mLock")
	private TResult result;
	@GuardedBy("mLock")
	private Exception exception;

	public TaskImpl() {
	}

	@GuardedBy("mLock")
	private final void ensureNotComplete() {
		// A second setResult or setException fails this check, so the first call fixes the
		// outcome.
		android.support.a.Preconditions.checkState(!this.complete, "Task is already complete");
	}

	/**
	 * Sends the current task result to enqueued listeners, if the task is complete.
	 */
	private final void dispatchIfComplete() {
		synchronized (this.lock) {
			if (!this.complete) {
				return;
			}
		}

		// Draining happens after the lock is released, so dispatchers and inline listeners run
		// without the task's lock held.
		this.listenerQueue.drain(this);
	}

	@Override
	public final boolean isComplete() {
		synchronized (this.lock) {
			return complete;
		}
	}

	@Override
	public final boolean isSuccessful() {
		synchronized (this.lock) {
			if (this.complete) {
				boolean wasCanceled = this.canceled;
				// Success means complete with no exception; a completed result of null still
				// counts as success.
				if (this.exception == null) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public final Task<TResult> addOnCanceledListener(Executor executor, TaskListener listener) {
		this.listenerQueue.enqueue(new CancelListenerDispatcher<>(executor, listener));
		// If the task is already complete, this drains right away; otherwise the dispatcher waits
		// for setResult or setException to drain it.
		this.dispatchIfComplete();
		return this;
	}

	@Override
	public final Task<TResult> addOnFailureListener(Executor executor, FailureListener listener) {
		this.listenerQueue.enqueue(new FailureListenerDispatcher<>(executor, listener));
		this.dispatchIfComplete();
		return this;
	}

	@Override
	public final Task<TResult> addOnSuccessListener(Executor executor, SuccessListener<? super TResult> listener) {
		this.listenerQueue.enqueue(new SuccessListenerDispatcher<>(executor, listener));
		this.dispatchIfComplete();
		return this;
	}

	public final void setException(Exception e) {
		android.support.a.Preconditions.checkNotNull(e, "Exception must not be null");
		synchronized (this.lock) {
			ensureNotComplete();
			this.complete = true;
			this.exception = e;
		}
		this.listenerQueue.drain(this);
	}

	@Override
	public final Exception getException() {
		synchronized (this.lock) {
			return this.exception;
		}
	}

	@Override
	public final TResult getResult() {
		synchronized (this.lock) {
			android.support.a.Preconditions.checkState(this.complete, "Task is not yet complete");
			boolean wasCanceled = canceled;
			if (this.exception != null) {
				// A failed task rethrows its exception wrapped in ResultException instead of
				// returning a result.
				throw new ResultException(this.exception);
			} else {
				return this.result;
			}
		}
	}

	@Override
	public final boolean isCanceled() {
		return canceled;
	}

	/**
	 * Completes the task with the given result and notifies the enqueued listeners.
	 */
	public final void setResult(TResult result) {
		synchronized (this.lock) {
			ensureNotComplete();
			complete = true;
			this.result = result;
		}
		this.listenerQueue.drain(this);
	}
}
