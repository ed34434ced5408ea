package com.solsatra.android.GAND.GloftLB2P;

/**
 * The telemetry sender's limits, and the answer it gets for each posted package.
 */
public abstract class BaseNetworkTask {
	/** Most events in one posted package. */
	static int maxEventsPerMessage = 100;
	/** Failed posts of one package before the sender starts over from the server settings. */
	static int maxSendRetries = 3;

	/**
	 * response is the server's answer (its status text on failure), null when nothing came back.
	 */
	protected abstract void onResponse(String response, boolean success);
}
