package com.solsatra.gllib.endpoint.hermes;

import android.support.a.a_2;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesRetrieveMessagesEndpoint extends Endpoint {
	public HermesRetrieveMessagesEndpoint(String userId, boolean deleteAfterRead) {
		super(RequestSpec.hermesRetreiveMessages);
		this.userId = userId;
		// the flag is ignored; messages are never deleted on retrieval
		this.deleteAfterRead = false;
	}

	private String userId = "";
	private boolean deleteAfterRead = false;

	@Override public String getPath(ServiceClient client) {
		String path = a_2.h("/messages", userId);
		path = a_2.h(path, "me");

		return path;
	}

	/**
	 * deleteAfterRead is always false here, so "delete" is never added and the query stays empty.
	 */
	@Override public String getQuery(ServiceClient client) {
		String query = "";
		if (deleteAfterRead) {
			query = a_2.a(query, "delete", "1", true);
		}

		return query;
	}
}
