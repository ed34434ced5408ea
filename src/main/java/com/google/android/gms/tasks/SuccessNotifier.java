/*
 * Runnable that SuccessListenerDispatcher hands to its executor; it calls onSuccess under the
 * dispatcher's lock, skipping a null listener.
 */
package com.google.android.gms.tasks;

final class SuccessNotifier implements Runnable {
	private final SuccessListenerDispatcher owner;
	private final Task task;

	SuccessNotifier(SuccessListenerDispatcher dispatcher, Task task) {
		this.owner = dispatcher;
		this.task = task;
	}

	@Override
	public final void run() {
		synchronized (this.owner.lock) {
			if (this.owner.listener != null) {
				SuccessListener listener = this.owner.listener;
				// With TaskImpl, this throws if the task is incomplete or failed, so onSuccess is
				// not reached; the returned value is discarded.
				this.task.getResult();
				listener.onSuccess();
			}
		}
	}
}
