package com.solsatra.gllib.endpoint.hermes;

import android.support.a.a_2;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesDeleteMessagesEndpoint extends Endpoint {
	public HermesDeleteMessagesEndpoint(String userId) {
		super(RequestSpec.hermesDeleteAllMessages);
		this.userId = userId;
	}

	private String userId = "";

	@Override public String getPath(ServiceClient client) {
		// Path parts are passed in order: "/messages", userId, then "me".
		String path = a_2.h("/messages", userId);
		path = a_2.h(path, "me");

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		// msgids is passed with a null value.
		query = a_2.a(query, "msgids", null, true);

		return query;
	}
}
