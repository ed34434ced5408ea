/*
 * Describes the request for a named asset's etag. It uses the same path as the asset fetch
 * ("/assets", client identity, asset name) but its own request spec. The query is always empty.
 */
package com.solsatra.gllib.endpoint.iris;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class IrisGetAssetEtagEndpoint extends Endpoint {
	public IrisGetAssetEtagEndpoint(String assetName) {
		super(RequestSpec.irisGetAssetEtag);
		this.assetName = assetName;
	}

	/**
	 * Always replaced by the constructor argument, since initializers run first.
	 */
	private String assetName = "";

	@Override public String getPath(ServiceClient client) {
		String path = Utils.appendPath("/assets", client.identity.toString());

		path = Utils.appendPath(path, assetName);

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		StringBuilder query = new StringBuilder("");

		return query.toString();
	}
}
