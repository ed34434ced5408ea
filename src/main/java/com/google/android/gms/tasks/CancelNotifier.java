/*
 * Runnable that CancelListenerDispatcher hands to its executor; it calls onCanceled while holding
 * the dispatcher's lock, skipping a null listener.
 */
package com.google.android.gms.tasks;

final class CancelNotifier implements Runnable {
	private final CancelListenerDispatcher owner;

	CancelNotifier(CancelListenerDispatcher dispatcher) {
		this.owner = dispatcher;
	}

	@Override
	public final void run() {
		synchronized (this.owner.lock) {
			if (this.owner.listener != null) {
				this.owner.listener.onCanceled();
			}
		}
	}
}
