/*
 * Builds the config-service URL for a game identity, optionally narrowed to one datacenter. A
 * render setting chooses between the plain-http default and the https default. The GAME-EVE-URL
 * app property overrides both. The query is always empty.
 */
package com.solsatra.gllib.endpoint.eve;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.GameIdentity;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.render.RenderConfig;

public final class EveInitEndpoint extends Endpoint {
	private String datacenter = null;

	public EveInitEndpoint(String datacenter) {
		super(RequestSpec.eveInit);
		this.datacenter = datacenter;
	}
	@Override public final String getPath(ServiceClient client) {
		GameIdentity identity = client.identity;
		String config = datacenter;
		String locpath = "http://config.example:20001/";
		if (RenderConfig.useAutoPause) {
			locpath = "https://config.example/";
		}
		// The service address is a setting (the app property GAME-EVE-URL), used when present.
		if (GLLib.getAppProperty("GAME-EVE-URL") != null) {
			locpath = GLLib.getAppProperty("GAME-EVE-URL");
		}

		StringBuilder path = new StringBuilder(locpath);
		// Drops one trailing slash so the appended "/config/" leaves a single separator. For
		// example, a base "…/" and identity G give "…/config/G". Only one slash is removed.
		if (locpath.endsWith("/")) {
			String cleanLocationPath = path.substring(0, path.length() - 1);
			path = new StringBuilder(cleanLocationPath);
		}
		path.append("/config/").append(identity.toString());

		// A null datacenter leaves the bare config path; otherwise "/datacenters/<name>/urls" is
		// added after the identity.
		if (config != null) {
			path.append("/datacenters/").append(config).append("/urls");
		}
		return path.toString();
	}

	@Override public final String getQuery(ServiceClient client) {
		StringBuilder query = new StringBuilder("");

		return query.toString();
	}
}
