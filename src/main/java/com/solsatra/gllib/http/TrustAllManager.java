/*
 * An X509 trust manager that accepts any client chain without checks, judges server chains by the
 * platform's default trust manager, and names no accepted issuers.
 */
package com.solsatra.gllib.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	public TrustAllManager() {
	}
	
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
	}
	
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The server's chain must pass the platform's default trust managers.
		X509TrustManager platform;
		// The default factory is built anew on every check. Initialising it with a null KeyStore
		// loads the platform's default trust store, and setup errors surface as
		// CertificateException.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			platform = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		platform.checkServerTrusted(chain, authType);
	}
	
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
