/*
 * Describes a refresh-token request at "/authorize". The query sends the scope and refresh token
 * given to the constructor, with grant_type fixed to "refresh_token".
 */
package com.solsatra.gllib.endpoint.janus;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class JanusRefreshAccessTokenEndpoint extends Endpoint {
    public JanusRefreshAccessTokenEndpoint(String scope, String refreshToken) {
		super(RequestSpec.janusRefreshAccessToken);
		this.scope = scope;
        this.grantType = "refresh_token";
        this.refreshToken = refreshToken;
	}

    @Override
    public String getPath(ServiceClient client) {
		return "/authorize";
    }

    @Override
    public String getQuery(ServiceClient client) {
		String query = "";
		// client_id is passed with no value here. The authorize request instead takes it from the
		// client identity.
		query = Utils.addQueryParam(query, "client_id", null, true);
		query = Utils.addQueryParam(query, "scope", scope, true);
		query = Utils.addQueryParam(query, "grant_type", grantType, true);
		query = Utils.addQueryParam(query, "refresh_token", refreshToken, true);
    	return query;
    }

    private String scope;
    private String grantType;
    private String refreshToken;
}
