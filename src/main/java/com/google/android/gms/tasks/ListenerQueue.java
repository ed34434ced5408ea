package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Holds pending dispatchers in FIFO order. Each one is removed when dispatched, so it fires at
 * most once.
 */
final class ListenerQueue<TResult> {
	private final Object lock = new Object();
	@GuardedBy("mLock")
	private Queue<Dispatcher<TResult>> queue;
	@GuardedBy("mLock")
	private boolean draining;

	/**
	 * Enqueues the listener to be called, <em>even if the task is already complete.</em> Any
	 * listeners that are immediately runnable should call {@link #drain} after calling this.
	 */
	public final void enqueue(Dispatcher<TResult> dispatcher) {
		synchronized (this.lock) {
			// The queue is created lazily on the first enqueue. Until then, drain returns
			// immediately.
			if (this.queue == null) {
				this.queue = new ArrayDeque<>();
			}

			this.queue.add(dispatcher);
		}
	}

	public final void drain(Task<TResult> task) {
		synchronized (this.lock) {
			// Only one thread drains at a time. A nested drain from a listener returns, and the
			// outer loop picks up anything newly enqueued.
			if (this.queue == null || this.draining) {
				return;
			}

			this.draining = true;
		}

		while (true) {
			Dispatcher<TResult> dispatcher;
			synchronized (this.lock) {
				dispatcher = queue.poll();
				if (dispatcher == null) {
					// Draining is cleared in the same locked block as the empty poll. A later
					// enqueue then sees it false, and its own drain call runs the new entry.
					this.draining = false;
					break;
				}
			}

			// Dispatch runs outside the lock, so listeners may enqueue more dispatchers without
			// blocking.
			dispatcher.dispatch(task);
		}
	}
}
