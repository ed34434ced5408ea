package com.solsatra.gllib.federation;

import com.solsatra.gllib.endpoint.Endpoint;
import com.solsatra.gllib.federation.executor.BaseRequestExecutor;
import com.solsatra.gllib.federation.executor.ServiceUrlRequest;
import com.solsatra.gllib.http.HttpRequest;

/**
 * Every federation call the client knows: its HTTP method (0 GET, 1 POST, 2 DELETE), the Janus
 * scope it needs, the service Pandora locates for it, its queue priority (lower goes first) and
 * its timeout in milliseconds (-1 for none).
 */
public enum RequestSpec {
	eveInit(0, null, null, 0, 20000),
	pandoraLocateService(0, null, null, 0, 20000),
	getServerTimestamp(0, null, ServiceEndpoint.janus, 1, 20000),
	janusAuthorize(1, null, ServiceEndpoint.janus, 0, 20000),
	janusRefreshAccessToken(1, null, ServiceEndpoint.janus, 0, 20000),
	janusTransferCodeToken(1, null, ServiceEndpoint.janus, 0, 20000),
	janusMe(0, "auth", ServiceEndpoint.janus, 1, 20000),
	janusLinkCredential(1, "auth", ServiceEndpoint.janus, 1, 20000),
	janusSetDeviceInfo(1, "auth", ServiceEndpoint.janus, 2, 20000),
	seshatGetProfile(0, "storage", ServiceEndpoint.seshat, 1, 60000),
	seshatSetProfile(1, "storage", ServiceEndpoint.seshat, 1, 60000),
	seshatDeleteProfile(1, "storage", ServiceEndpoint.seshat, 1, 60000),
	seshatGetBatchProfiles(0, "storage", ServiceEndpoint.seshat, 2, 60000),
	seshatSetVisibilityObject(1, "storage", ServiceEndpoint.seshat, 2, 60000),
	seshatGetData(0, "storage", ServiceEndpoint.seshat, 1, 60000),
	seshatPutData(1, "storage", ServiceEndpoint.seshat, 1, 60000),
	seshatDeleteData(1, "storage", ServiceEndpoint.seshat, 1, 60000),
	hermesRetreiveMessages(0, "message", ServiceEndpoint.hermes, 2, 30000),
	hermesDeleteAllMessages(2, "message", ServiceEndpoint.hermes, 2, 30000),
	hermesRegisterDevice(1, "message", ServiceEndpoint.hermes, 2, 30000),
	hestiaGetClientConfig(0, "config", ServiceEndpoint.hestia, 1, 30000),
	irisGetAsset(0, null, ServiceEndpoint.iris, 2, 60000),
	irisGetAssetEtag(3, null, ServiceEndpoint.iris, 2, 30000),
	mercuryReceiveSecureGift(1, "gift", ServiceEndpoint.mercury, 1, 30000),
	mercuryReceiveSecureBundle(1, "gift", ServiceEndpoint.mercury, 1, 30000);

	private final int method;
	private final String scope;
	private final ServiceEndpoint endpoint;
	private final int priority;
	private final int timeout;
	private String locale;

	RequestSpec(int method, String scope, ServiceEndpoint endpoint, int priority, int timeout) {
		this.method = method;
		this.scope = scope;
		this.endpoint = endpoint;
		this.priority = priority;
		this.timeout = timeout;
	}

	public final int getMethod() {
		return this.method;
	}

	public final String getScope() {
		return this.scope;
	}

	public final ServiceEndpoint getEndpoint() {
		return this.endpoint;
	}

	/**
	 * Specs without a service are sent to the full address their endpoint builds.
	 */
	public final boolean needsLocateService() {
		return this.endpoint != null;
	}

	public final int getPriority() {
		return this.priority;
	}

	public final int getTimeout() {
		return this.timeout;
	}

	/**
	 * No spec streams its answer, so each response ends its request.
	 */
	public final boolean isPersistent() {
		return false;
	}

	public final void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * The server time comes from the Date of the located Janus address, so that spec only
	 * resolves the service; every other spec runs the full request.
	 */
	public final RequestBase createRequest(ServiceClient client, Endpoint endpoint, String tag, HttpRequest httpRequest, ResponseCallback callback) {
		if(this == RequestSpec.getServerTimestamp) {
			return new ServiceUrlRequest(client, endpoint, tag, httpRequest, callback);
		}

		return new BaseRequestExecutor(client, endpoint, tag, httpRequest, callback);
	}
}
