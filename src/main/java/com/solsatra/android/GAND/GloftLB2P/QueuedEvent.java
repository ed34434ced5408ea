package com.solsatra.android.GAND.GloftLB2P;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event on its way to the store: type 0 is sent as it is, type 2 waits to be batched; id is
 * the event's type number and json its content.
 */
final class QueuedEvent {
	int type;
	int id;
	JSONObject json;

	QueuedEvent() {
	}

	/** An event of type number id with no parameters. */
	QueuedEvent(int type, int id) {
		this.type = type;
		this.id = id;
		this.json = new JSONObject();
		try {
			json.put("type", id);
			json.put("data", new JSONObject().put("count", 1));
		} catch (JSONException e) {
			// plain values
		}
	}

	@Override
	public String toString() {
		return json == null ? "" : json.toString();
	}
}
