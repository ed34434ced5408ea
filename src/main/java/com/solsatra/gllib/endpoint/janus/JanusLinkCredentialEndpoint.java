/*
 * Describes the request that links a credential to the current user at "/users/me/credentials".
 * The query sends credential, password and if_exists, all taken from the constructor.
 */
package com.solsatra.gllib.endpoint.janus;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class JanusLinkCredentialEndpoint extends Endpoint {
    public JanusLinkCredentialEndpoint(String credential, String password, String ifExists) {
		super(RequestSpec.janusLinkCredential);
		this.credential = credential;
		this.password = password;
		this.ifExists = ifExists;
	}
	@Override
    public String getPath(ServiceClient client) {
		return "/users/me/credentials";
    }

    @Override
    public String getQuery(ServiceClient client) {
		String query = "";
    	query = Utils.addQueryParam(query, "credential", credential, true);
    	query = Utils.addQueryParam(query, "password", password, true);
		query = Utils.addQueryParam(query, "if_exists", ifExists, true);

		// resolve_conflicts is sent only when the flag is false, and then as the string "false".
		// The true default adds nothing to the query.
		if (!resolveConflicts) {
			query = Utils.addQueryParam(query, "resolve_conflicts", "" + resolveConflicts, true);
		}

    	return query;
    }

    private String credential;
	private String password;
	private String ifExists;
	private boolean resolveConflicts = true;
}
