/*
 * Describes the request that sets info for the current device at "/devices/mydevice". Callers fill
 * the public fields before the query is built. Each field becomes one parameter, in the order
 * model, carrier, country, language, download_code, resolution, firmware.
 */
package com.solsatra.gllib.endpoint.janus;

import android.support.a.Utils;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.RequestSpec;
import com.solsatra.gllib.federation.ServiceClient;

public final class JanusSetDeviceInfoEndpoint extends Endpoint {
	public JanusSetDeviceInfoEndpoint() {
		super(RequestSpec.janusSetDeviceInfo);
	}

	@Override public String getPath(ServiceClient client) {
		return "/devices/mydevice";
	}

	@Override public String getQuery(ServiceClient client) {
		String query = "";
		query = Utils.addQueryParam(query, "model", model, true);
		query = Utils.addQueryParam(query, "carrier", carrier, true);
		query = Utils.addQueryParam(query, "country", country, true);
		query = Utils.addQueryParam(query, "language", language, true);
		query = Utils.addQueryParam(query, "download_code", downloadCode, true);

		// resolution is passed with no value and sits between download_code and firmware.
		query = Utils.addQueryParam(query, "resolution", null, true);
		query = Utils.addQueryParam(query, "firmware", firmware, true);

    	return query;
	}


	public String model;
	public String carrier;
	public String country;
	public String language;
	public String downloadCode;

	public String firmware;
}
