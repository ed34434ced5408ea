package com.solsatra.gllib.endpoint.hermes;

import android.support.a.a_2;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesRegisterDeviceEndpoint extends Endpoint {
	public HermesRegisterDeviceEndpoint(String userId, String endpointId) {
		super(RequestSpec.hermesRegisterDevice);
		this.userId = userId;
		this.endpointId = endpointId;
	}

	private String userId = "";
	private String endpointId = "";

	@Override public String getPath(ServiceClient client) {
		// Path parts are passed in order: "/transports", userId, "endpoints", then endpointId.
		String path = a_2.h("/transports", userId);
		path = a_2.h(path, "endpoints");
		path = a_2.h(path, endpointId);

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		// No query parameters for this request.
		StringBuilder query = new StringBuilder("");

		return query.toString();
	}
}
