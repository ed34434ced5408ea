package com.solsatra.gllib.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	public TrustAllManager() {
	}
	
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
	}
	
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {
	}
	
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
