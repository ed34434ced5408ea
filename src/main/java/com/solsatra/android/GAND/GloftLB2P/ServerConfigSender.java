package com.solsatra.android.GAND.GloftLB2P;

/**
 * Posts packages to the tracking server at url and hands each answer back to the sender once it
 * has come.
 */
final class ServerConfigSender {
	final String url;
	String payload;
	HttpPoster poster;
	boolean requestDone = true;
	NetworkSender networkSender;
	Tracker tracker;

	ServerConfigSender(String url) {
		this.url = url;
	}

	/** Called by the sender while a post is under way. */
	void update() {
		HttpPoster current = poster;
		if (!requestDone && current != null && current.finished) {
			requestDone = true;
			networkSender.onResponse(current.response, current.success);
		}
	}
}
