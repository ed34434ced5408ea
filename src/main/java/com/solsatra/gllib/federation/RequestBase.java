package com.solsatra.gllib.federation;

/**
 * One queued federation call. The queue polls it through prepare, hasResponse and getResponse, and
 * uses resetState to replay it.
 */
public abstract class RequestBase {
	public abstract boolean hasResponse();

	protected abstract void resetState();

	protected abstract void prepare();

	public abstract ServiceClient getService();

	public abstract boolean isIdle();

	protected abstract void waitForToken();

	public abstract RequestSpec getType();

	public abstract int getRetryCount();

	public abstract ResponseCallback getCallback();

	public abstract ResponseHolder getResponse();

	public abstract void fail(int code, String message, String detail);
}
