package com.solsatra.android.GAND.GloftLB2P;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.wrapper.AppContext;

import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The telemetry tracker: the device and game facts sent with each package, the events queued in
 * the MessageStore, the switches the server can throw (stop sending, stop tracking) and the
 * NetworkSender that posts the packages to serverConfigUrl ("0" when there is no server).
 */
public final class Tracker {
	static final class InstallInfo {
		long installTimestamp;
		String installId;
	}

	private static Tracker instance;
	static String serverConfigUrl = "0";
	/** The data center of the game's services, sent as data_center_id ("" for none). */
	private static String dataCenterId = "";

	final String imei = "";
	final String macAddress = "";
	final String hdidfv;
	final String gdid;
	final String protocolVersion = "1";
	final String androidId;
	final String clientId;
	volatile boolean sendingBlocked;
	volatile boolean trackingDisabled;
	volatile boolean configLoaded;
	volatile boolean networkActive;
	volatile boolean flushBatches;
	/** Per event type ("<type>"): its "params" ([{"p": name, "batching": ...}]) and batch size. */
	JSONObject eventDefinitions = new JSONObject();
	final MessageStore eventQueue;
	final long initTime;
	private final String gameVersion;
	private final String ggid;
	private final String token;
	private String anonId;
	private String fedAccessToken;
	private int sentEvents;
	private NetworkSender sender;

	/**
	 * identity is "product:ggi:version:platform:shop"; serverUrl is where packages go (null for
	 * none).
	 */
	private Tracker(String identity, String anonymousId, String deviceId, String serverUrl) {
		String[] parts = identity.split(":");
		this.ggid = parts.length > 1 ? parts[1] : "";
		this.gameVersion = parts.length > 2 ? parts[2] : "";
		this.clientId = identity;
		this.anonId = anonymousId;
		this.gdid = deviceId;
		this.hdidfv = AppContext.getHdidfv();
		this.androidId = AppContext.getAndroidId();
		this.token = UUID.randomUUID().toString();
		this.initTime = System.currentTimeMillis();
		SharedPreferences state = prefs();
		this.sendingBlocked = state.getBoolean("sending_blocked", false);
		this.trackingDisabled = state.getBoolean("tracking_disabled", false);
		this.sentEvents = state.getInt("sent_events", 0);
		this.eventQueue = MessageStore.getInstance(this);
		serverConfigUrl = serverUrl == null || serverUrl.length() == 0 ? "0" : serverUrl;
		this.configLoaded = true;
	}

	/** Makes the process's tracker and starts its sender. */
	public static synchronized Tracker start(String identity, String anonymousId, String deviceId, String serverUrl) {
		if (instance != null) {
			instance.stop();
		}
		instance = new Tracker(identity, anonymousId, deviceId, serverUrl);
		instance.networkActive = true;
		instance.sender = new NetworkSender(instance);
		instance.sender.startTrackerMultiThreadMode();
		return instance;
	}

	/** Stops the sender after its current step and keeps the state. */
	public void stop() {
		if (sender != null) {
			sender.finishNetwork();
			sender = null;
		}
		saveState();
	}

	private static SharedPreferences prefs() {
		return AppContext.getContext().getSharedPreferences("tracking", Context.MODE_PRIVATE);
	}

	/** Sending resumes and pauses with the game. */
	public void setNetworkActive(boolean active) {
		boolean stopping = networkActive && !active;
		networkActive = active;
		if (stopping) {
			saveState();
		}
	}

	public void setUserId(String userId) {
		anonId = userId;
	}

	public void setFedAccessToken(String token) {
		fedAccessToken = token;
	}

	public void eventDefinitionsFrom(JSONObject definitions) {
		eventDefinitions = definitions;
	}

	public boolean isTrackingDisabled() {
		return trackingDisabled;
	}

	/** An event type the server's definitions mark as blocked is not tracked. */
	public boolean isBlocked(int eventType) {
		JSONObject definition = eventDefinitions.optJSONObject("" + eventType);
		return definition != null && definition.optBoolean("blocked", false);
	}

	/**
	 * Queues event type with its parameters, named as the type's definition names them ("p1",
	 * "p2", ... without one). Types with a batch size wait in the batch package.
	 */
	public void trackEvent(int eventType, Object[] params) {
		if (trackingDisabled || isBlocked(eventType)) {
			return;
		}
		JSONObject definition = eventDefinitions.optJSONObject("" + eventType);
		try {
			JSONObject data = new JSONObject();
			for (int i = 0; params != null && i < params.length; i++) {
				JSONObject param = definition == null || definition.optJSONArray("params") == null ? null : definition.optJSONArray("params").optJSONObject(i);
				data.put(param != null ? param.optString("p", "p" + (i + 1)) : "p" + (i + 1), params[i] == null ? JSONObject.NULL : params[i]);
			}
			data.put("count", 1);
			data.put("connectivity", getConnectivity());
			QueuedEvent event = new QueuedEvent();
			event.id = eventType;
			event.json = new JSONObject().put("type", eventType).put("data", data);
			boolean batch = definition != null && (definition.has("batch_size") || definition.has("pointcut_batch_size"));
			event.type = batch ? 2 : 0;
			eventQueue.add(event, batch);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	String getAnonId() {
		return anonId;
	}

	String getFedAccessToken() {
		return fedAccessToken;
	}

	/** This run's session token, sent with every event. */
	String getToken() {
		return token;
	}

	boolean canSend() {
		return !sendingBlocked && !trackingDisabled;
	}

	void registerSentEvent(JSONObject event) {
		sentEvents++;
	}

	void reportError(int code, String message, String packageUuid) {
		Logger.warn("[" + code + "] " + message + " (package " + packageUuid + ")");
	}

	void saveState() {
		prefs().edit()
			.putBoolean("sending_blocked", sendingBlocked)
			.putBoolean("tracking_disabled", trackingDisabled)
			.putInt("sent_events", sentEvents)
			.apply();
	}

	static String getGaid() {
		String gaid = AppContext.getGoogleAdId();
		return gaid == null ? "" : gaid;
	}

	static String getGgid() {
		return instance == null ? "" : instance.ggid;
	}

	static String getGameVersion() {
		return instance == null ? "" : instance.gameVersion;
	}

	/** The install's id and time, made on the first run and kept. */
	static InstallInfo getInstallInfo() {
		SharedPreferences state = prefs();
		if (!state.contains("install_id")) {
			state.edit().putString("install_id", UUID.randomUUID().toString()).putLong("install_ts", getTimestamp()).apply();
		}
		InstallInfo info = new InstallInfo();
		info.installId = state.getString("install_id", "");
		info.installTimestamp = state.getLong("install_ts", 0L);
		return info;
	}

	static String getDataCenterId() {
		return dataCenterId;
	}

	public static void setDataCenterId(String id) {
		dataCenterId = id;
	}

	/** The federation token goes only with an anonymous id. */
	static boolean isFedTokenEnabled() {
		return instance != null && instance.anonId != null && instance.anonId.length() > 0;
	}

	/** Seconds since the epoch. */
	static long getTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

	/** Seconds since the epoch in the device's time zone. */
	static long getLocalTimestamp() {
		long now = System.currentTimeMillis();
		return (now + TimeZone.getDefault().getOffset(now)) / 1000L;
	}

	static String getConnectivity() {
		if (!AppContext.isOnline()) {
			return "none";
		}
		return AppContext.getNetworkType() == 1 ? "wifi" : "cell";
	}
}
