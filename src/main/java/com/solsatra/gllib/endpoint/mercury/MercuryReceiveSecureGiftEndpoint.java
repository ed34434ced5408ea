/*
 * Describes the request that grants a quantity of one item to the current user at
 * "/transactions/me/gifts". Item and quantity, both strings, come from the constructor.
 * pointcutActionId and deliveryType are public and are read when the query is built.
 */
package com.solsatra.gllib.endpoint.mercury;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class MercuryReceiveSecureGiftEndpoint extends Endpoint {
	public MercuryReceiveSecureGiftEndpoint(String item, String quantity) {
		super(RequestSpec.mercuryReceiveSecureGift);
		this.item = item;
		this.quantity = quantity;
	}

	/**
	 * Preset to "profile_inventory" and public, so callers may change it before the query is
	 * built.
	 */
	public String deliveryType = "profile_inventory";
	public String pointcutActionId;

	private String item;
	private String quantity;

	@Override public String getPath(ServiceClient client) {
		String path = "/transactions/me/gifts";

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		// Parameter order is item, quantity, pointcut_action_id, then delivery_type.
		query = Utils.addQueryParam(query, "item", item, true);
		query = Utils.addQueryParam(query, "quantity", quantity, true);
		query = Utils.addQueryParam(query, "pointcut_action_id", pointcutActionId, true);
		query = Utils.addQueryParam(query, "delivery_type", deliveryType, true);

		return query;
	}
}
