/*
 * Central handle for federation calls. It owns the game identity, client tag, hashed device id and
 * request queue, and creates each sub-service on first get, passing itself in. Requests go through
 * enqueue to the queue, and cancelAll, setProcessing and getLastTime delegate to it. The copy
 * constructor shares identity, queue, device id and session data with another client under a new
 * tag, while its sub-services are built fresh.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.Endpoint;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceClient {
	public ExecutorService executor;
	public ClientTag clientTag;
	public ServiceConfigLoader sessionData;
	public GameIdentity identity;
	public RequestQueue queue;
	public String deviceId;
	public CredentialRequests configService;
	private FriendRequests workerService;
	private SocialRequests giftService;
	private SeshatRequests storageService;
	private JanusService authService;
	private AccountRequests messageService;

	public ServiceClient() {
		this(new GameIdentity(), new ClientTag(), null);
	}

	private ServiceClient(GameIdentity identity, ClientTag clientTag, RequestQueue queue) {
		super();
		this.identity = identity;
		this.clientTag = clientTag;
		// The queue argument is not used. The field is set to null, so the check below always
		// creates a RequestQueueImpl and registers it through GLLib.registerSelector.
		this.queue = null;
		if(this.identity == null) {
			this.identity = new GameIdentity();
		}

		if(this.clientTag == null) {
			this.clientTag = new ClientTag();
		}

		if(this.queue == null) {
			this.queue = new RequestQueueImpl();
			GLLib.registerSelector(((RequestQueueImpl)this.queue));
		}

		// Falls back to a fixed address when the device reports none.
		if(GLLib.getMacAddress() == null) {
			this.setDeviceId("00:1F:81:00:08:30");
		}
		else {
			this.setDeviceId(GLLib.getMacAddress());
		}

		this.executor = Executors.newCachedThreadPool();
	}

	public ServiceClient(ServiceClient other, ClientTag clientTag) {
		super();
		this.identity = other.identity;
		this.clientTag = clientTag;
		this.queue = other.queue;
		this.deviceId = other.deviceId;
		// Each client gets its own cached thread pool. The sub-service fields start null here, so
		// the getters create instances bound to this copy.
		this.executor = Executors.newCachedThreadPool();
		this.sessionData = other.sessionData;
	}

	// Stores the hashed form of the given id.
	private void setDeviceId(String id) {
		try {
			// The digest is reset before hashing this id. If encoding throws, the unhashed id is
			// stored.
			GLLib.resetDigest();
			GLLib.updateDigest(id, null);
			id = GLLib.getDigestString();
		}
		catch(UnsupportedEncodingException e) {
			GLLib.logException(e);
		}

		this.deviceId = id;
	}

	public void cancelAll() {
		this.queue.cancelAll();
	}

	public long getLastTime() {
		return this.queue.getLastTime();
	}

	public PandoraService getPandoraService() {
		return this.sessionData == null ? null : this.sessionData.pandoraService;
	}

	public String getAccessToken() {
		// Goes through getAuthService, so the auth service is created if needed.
		return this.getAuthService().accessToken;
	}

	/**
	 * The account id the last sign-in reported, null before one.
	 */
	public String getUserId() {
		return this.getAuthService().fedId;
	}

	public JanusService getAuthService() {
		if(this.authService == null) {
			this.authService = new JanusService(this);
		}

		return this.authService;
	}

	public SocialRequests getGiftService() {
		if(this.giftService == null) {
			this.giftService = new SocialRequests(this);
		}

		return this.giftService;
	}

	public SeshatRequests getStorageService() {
		if(this.storageService == null) {
			this.storageService = new SeshatRequests(this);
		}

		return this.storageService;
	}

	public AccountRequests getMessageService() {
		if(this.messageService == null) {
			this.messageService = new AccountRequests(this);
		}

		return this.messageService;
	}

	public FriendRequests getWorkerService() {
		if(this.workerService == null) {
			this.workerService = new FriendRequests(this);
		}

		return this.workerService;
	}

	public RequestBase enqueue(Endpoint endpoint, String tag, ResponseCallback callback) {
		return this.queue.enqueue(this, endpoint, tag, callback);
	}

	public void setProcessing(boolean enabled) {
		this.queue.setProcessing(enabled);
	}

	public boolean hasToken() {
		// Checks the session config's token, not the auth service's accessToken that
		// getAccessToken reads.
		return this.sessionData != null && this.sessionData.config.accessToken != null ? true : false;
	}
}
