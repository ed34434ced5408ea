package com.solsatra.android.GAND.GloftLB2P;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One stored package of events: {"events": [...]} plus the fields added when it is sent.
 */
final class Message2 {
	final JSONObject content;

	Message2(JSONObject content) {
		this.content = content;
	}

	int getEventCount() {
		JSONArray events = content.optJSONArray("events");
		return events == null ? 0 : events.length();
	}

	@Override
	public String toString() {
		return content.toString();
	}
}
