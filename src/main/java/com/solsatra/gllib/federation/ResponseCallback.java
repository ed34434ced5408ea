/*
 * Receives a request's response holder from the queue's select loop.
 */
package com.solsatra.gllib.federation;

public interface ResponseCallback {
	void onResponse(ResponseHolder response);
}
