/*
 * Describes the request for the current user's record: a fixed "/users/me" path and an empty
 * query, with the client ignored.
 */
package com.solsatra.gllib.endpoint.janus;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class JanusMeEndpoint extends Endpoint {
	public JanusMeEndpoint() {
		super(RequestSpec.janusMe);
	}

	@Override public String getPath(ServiceClient client) {
		return "/users/me";
	}

	@Override public String getQuery(ServiceClient client) {
		StringBuilder query = new StringBuilder("");
    	return query.toString();
	}
}
