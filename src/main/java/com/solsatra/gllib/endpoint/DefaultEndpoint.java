/*
 * Binds the server-timestamp request spec and supplies no path or query of its own: both getters
 * return null for every client.
 */
package com.solsatra.gllib.endpoint;

import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class DefaultEndpoint extends Endpoint {
	public DefaultEndpoint() {
		super(RequestSpec.getServerTimestamp);
	}

	@Override public final String getPath(ServiceClient client) {
		return null;
	}

	@Override public final String getQuery(ServiceClient client) {
		return null;
	}
}
