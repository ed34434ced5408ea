/*
 * Contract used by the service client to queue calls, cancel them, pause processing and read the
 * last response time.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.endpoint.Endpoint;

public interface RequestQueue {
	long getLastTime();

	void setProcessing(boolean enabled);

	void cancelAll();

	RequestBase enqueue(ServiceClient client, Endpoint endpoint, String tag, ResponseCallback callback);
}
