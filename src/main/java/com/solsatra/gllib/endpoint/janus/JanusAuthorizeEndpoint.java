/*
 * Describes the authorize request at "/authorize", which sends client credentials in the query.
 * The client must carry identity, clientTag and deviceId; the scope comes from the constructor.
 */
package com.solsatra.gllib.endpoint.janus;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class JanusAuthorizeEndpoint extends Endpoint {
    public JanusAuthorizeEndpoint(String scope) {
		super(RequestSpec.janusAuthorize);
		this.scope = scope;
	}
    @Override
    public String getPath(ServiceClient client) {
		return "/authorize";
    }

    @Override
    public String getQuery(ServiceClient client) {
		String query = "";
    	query = Utils.addQueryParam(query, "client_id", client.identity.toString(), true);
    	// Username is the tag's string form and password is its key field, so both values come
    	// from the same clientTag.
    	query = Utils.addQueryParam(query, "username", client.clientTag.toString(), true);
    	query = Utils.addQueryParam(query, "password", client.clientTag.key, true);
		query = Utils.addQueryParam(query, "scope", scope, true);
		query = Utils.addQueryParam(query, "device_id", client.deviceId, true);

		// These three names are passed with no value, after device_id.
		query = Utils.addQueryParam(query, "redirect_uri", null, true);
		query = Utils.addQueryParam(query, "download_code", null, true);
		query = Utils.addQueryParam(query, "verification_callback", null, true);

    	return query;
    }

	public String scope = "";
}
