package com.solsatra.gllib.endpoint;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

/**
 * Base type for one request. It ties a RequestSpec to the path and query built for a given client.
 */
public abstract class Endpoint {
	public Endpoint(RequestSpec spec) {
		this.spec = spec;
	}

	/**
	 * Public and mutable, so callers can swap the spec after construction. It is null for
	 * IrisAssetPathEndpoint.
	 */
	public RequestSpec spec = null;
	/**
	 * A token of the endpoint's own, sent instead of the client's; null by default.
	 */
	public String getAccessToken() {
		return null;
	}

	/**
	 * Called per client, so the result may depend on that client's identity and fields.
	 */
	public abstract String getPath(ServiceClient client);
	public abstract String getQuery(ServiceClient client);
}
