/*
 * Describes the request for the current user's client configuration at a fixed path. Callers set
 * profileName and timestamp before the query is built; the query then sends them as "profile_name"
 * and "now".
 */
package com.solsatra.gllib.endpoint.hestia;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

import java.text.SimpleDateFormat;

public final class HestiaGetClientConfigEndpoint extends Endpoint {
	public HestiaGetClientConfigEndpoint() {
		super(RequestSpec.hestiaGetClientConfig);
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override public String getPath(ServiceClient client) {
		return "/configs/users/me";
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		query = Utils.addQueryParam(query, "profile_name", profileName, true);

		String t = timestamp;

		query = Utils.addQueryParam(query, "now", t, true);

		return query;
	}

	public String timestamp;
	public String profileName;

	/**
	 * Sets the locale on the shared static spec, so the change reaches every request using that
	 * spec, not just this instance.
	 */
	public HestiaGetClientConfigEndpoint withLocale(String locale) {
		RequestSpec.hestiaGetClientConfig.setLocale(locale);
		return this;
	}
}
