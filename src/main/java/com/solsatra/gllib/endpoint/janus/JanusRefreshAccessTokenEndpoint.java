package com.solsatra.gllib.endpoint.janus;

import android.support.a.a_2;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

/**
 * Same "/authorize" path as JanusAuthorizeEndpoint. This request differs only by its query.
 */
public final class JanusRefreshAccessTokenEndpoint extends Endpoint {
    public JanusRefreshAccessTokenEndpoint(String scope, String refreshToken) {
		super(RequestSpec.janusRefreshAccessToken);
		this.scope = scope;
        // The grant type is fixed; callers cannot choose another.
        this.grantType = "refresh_token";
        this.refreshToken = refreshToken;
	}

    @Override
    public String getPath(ServiceClient client) {
		String path = "/authorize";
    	return path;
    }

    @Override
    public String getQuery(ServiceClient client) {
		String query = "";
		query = a_2.a(query, "client_id", null, true);
		query = a_2.a(query, "scope", scope, true);
		query = a_2.a(query, "grant_type", grantType, true);
		query = a_2.a(query, "refresh_token", refreshToken, true);
    	return query;
    }

    private String scope;
    private String grantType;
    private String refreshToken;
}
