/*
 * Describes the request that registers a device endpoint under a transport. Both constructor
 * values become path segments, after "/transports" and "endpoints" respectively. The query is
 * always empty.
 */
package com.solsatra.gllib.endpoint.hermes;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesRegisterDeviceEndpoint extends Endpoint {
	public HermesRegisterDeviceEndpoint(String transport, String endpointId) {
		super(RequestSpec.hermesRegisterDevice);
		this.transport = transport;
		this.endpointId = endpointId;
	}

	/**
	 * Field initializers run before the constructor body, so these empty defaults are always
	 * replaced by the constructor arguments, null included.
	 */
	private String transport = "";
	private String endpointId = "";

	@Override public String getPath(ServiceClient client) {
		// Path parts are passed in order: "/transports", transport, "endpoints", then endpointId.
		String path = Utils.appendPath("/transports", transport);
		path = Utils.appendPath(path, "endpoints");
		path = Utils.appendPath(path, endpointId);

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		StringBuilder query = new StringBuilder("");

		return query.toString();
	}
}
