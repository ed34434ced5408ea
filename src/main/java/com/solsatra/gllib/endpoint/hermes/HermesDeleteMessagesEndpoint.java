/*
 * Describes the request that deletes messages from an inbox. The path joins "/messages", the inbox
 * and "me", in that order. The query carries a "msgids" parameter with no value.
 */
package com.solsatra.gllib.endpoint.hermes;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class HermesDeleteMessagesEndpoint extends Endpoint {
	public HermesDeleteMessagesEndpoint(String inbox) {
		super(RequestSpec.hermesDeleteAllMessages);
		this.inbox = inbox;
	}

	/**
	 * Field initializers run before the constructor body, so this empty default is always replaced
	 * by the constructor argument.
	 */
	private String inbox = "";

	@Override public String getPath(ServiceClient client) {
		// Path parts are passed in order: "/messages", inbox, then "me".
		String path = Utils.appendPath("/messages", inbox);
		path = Utils.appendPath(path, "me");

		return path;
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		query = Utils.addQueryParam(query, "msgids", null, true);

		return query;
	}
}
