/*
 * Runnable that FailureListenerDispatcher hands to its executor; it calls onFailure under the
 * dispatcher's lock, skipping a null listener.
 */
package com.google.android.gms.tasks;

final class FailureNotifier implements Runnable {
	private final FailureListenerDispatcher owner;
	private final Task task;

	FailureNotifier(FailureListenerDispatcher dispatcher, Task task) {
		this.owner = dispatcher;
		this.task = task;
	}

	@Override
	public final void run() {
		synchronized (owner.lock) {
			if (owner.listener != null) {
				FailureListener listener = owner.listener;
				// The returned exception is discarded, because onFailure takes no arguments.
				task.getException();
				listener.onFailure();
			}
		}
	}
}
