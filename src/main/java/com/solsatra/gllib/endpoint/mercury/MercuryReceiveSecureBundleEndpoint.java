/*
 * Describes the request that grants a gift bundle to the current user at
 * "/transactions/me/gift_bundles". The query sends the bundle from the constructor, then
 * pointcutActionId, then deliveryType.
 */
package com.solsatra.gllib.endpoint.mercury;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class MercuryReceiveSecureBundleEndpoint extends Endpoint {
	public MercuryReceiveSecureBundleEndpoint(String bundle) {
		super(RequestSpec.mercuryReceiveSecureBundle);
		this.bundle = bundle;
	}

	/**
	 * Public and preset to "profile_inventory", so callers may change it, or set pointcutActionId,
	 * any time before getQuery runs.
	 */
	public String deliveryType = "profile_inventory";
	public String pointcutActionId;

	private String bundle;

	@Override public String getPath(ServiceClient client) {
		String path = "/transactions/me/gift_bundles";

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		query = Utils.addQueryParam(query, "bundle", bundle, true);
		query = Utils.addQueryParam(query, "pointcut_action_id", pointcutActionId, true);
		query = Utils.addQueryParam(query, "delivery_type", deliveryType, true);

		return query;
	}
}
