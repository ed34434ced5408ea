/*
 * Describes the request that fetches one named asset. The path joins "/assets", the client's
 * identity string and the asset name, in that order. The query is always empty.
 */
package com.solsatra.gllib.endpoint.iris;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class IrisGetAssetEndpoint extends Endpoint {
	public IrisGetAssetEndpoint(String assetName) {
		super(RequestSpec.irisGetAsset);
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
