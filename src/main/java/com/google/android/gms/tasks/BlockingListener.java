package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

/**
 * {@link TaskListener} which can be used to block. Has a single {@link CountDownLatch}, and {@link
 * CountDownLatch#countDown() counts down} on any callback.
 */
public final class BlockingListener implements TaskListener {
	/**
	 * The count is 1, so the first callback of any kind releases all waiters. Later callbacks have
	 * no further effect.
	 */
	public final CountDownLatch latch = new CountDownLatch(1 /* count */);

	private BlockingListener() {
	}

	/**
	 * The byte is ignored and only selects this public constructor.
	 */
	public BlockingListener(byte marker) {
		this();
	}

	/**
	 * Counts down on any callback.
	 */
	@Override
	public final void onFailure() {
		this.latch.countDown();
	}

	@Override
	public final void onSuccess() {
		this.latch.countDown();
	}

	@Override
	public final void onCanceled() {
		this.latch.countDown();
	}
}
