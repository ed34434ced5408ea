/*
 * Builds an asset path from "/assets" and the client's identity string, with an empty query. The
 * protected constructor passes no request spec.
 */
package com.solsatra.gllib.endpoint.iris;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.ServiceClient;

public final class IrisAssetPathEndpoint extends Endpoint {
	@Override public String getPath(ServiceClient client) {
		String path = Utils.appendPath("/assets", client.identity.toString());
		path = Utils.appendPath(path, null);

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		StringBuilder query = new StringBuilder("");

		return query.toString();
	}

	protected IrisAssetPathEndpoint() {
		super(null);
	}
}
