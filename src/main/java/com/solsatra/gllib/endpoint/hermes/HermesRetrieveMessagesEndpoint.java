package com.solsatra.gllib.endpoint.hermes;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesRetrieveMessagesEndpoint extends Endpoint {
	public HermesRetrieveMessagesEndpoint(String inbox, boolean deleteAfterRead) {
		super(RequestSpec.hermesRetreiveMessages);
		this.inbox = inbox;
		// when set, messages are deleted on retrieval
		this.deleteAfterRead = deleteAfterRead;
	}

	private String inbox = "";
	private boolean deleteAfterRead = false;

	@Override public String getPath(ServiceClient client) {
		String path = Utils.appendPath("/messages", inbox);
		path = Utils.appendPath(path, "me");

		return path;
	}

	/**
	 * "delete" is added only when deleteAfterRead is set; otherwise the query stays empty.
	 */
	@Override public String getQuery(ServiceClient client) {
		String query = "";
		if (deleteAfterRead) {
			query = Utils.addQueryParam(query, "delete", "1", true);
		}

		return query;
	}
}
