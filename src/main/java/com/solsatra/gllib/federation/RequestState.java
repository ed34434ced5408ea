/*
 * Lifecycle states of a queued request. copyValues returns a new array holding every constant in
 * declaration order.
 */
package com.solsatra.gllib.federation;

public enum RequestState {
	IDLE,
	WAITING_RESPONSE,
	WAITING_SERVICE_URL,
	LOCATE_SERVICE_URL,
	SEND_REQUEST,
	WAITING_TOKEN,
	FINISHED,
	ERROR;

	public static RequestState[] copyValues() {
		return RequestState.values().clone();
	}
}
