package com.solsatra.sdk.tracking;

import com.solsatra.android.GAND.GloftLB2P.Tracker;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's analytics: events go to the telemetry Tracker, whose sender posts them to the
 * tracking server named by the app property GAME-TRACKING-URL (without it they are only kept).
 */
public final class TrackingSdk {
	private static TrackingSdk instance;
	private final Tracker tracker;
	private boolean paused;

	private TrackingSdk(Tracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * identity is "product:ggi:version:platform:shop"; anonymousId the player's anonymous
	 * credential, deviceId the device's id and dataCenter the data center of the game's services.
	 */
	public static TrackingSdk create(String identity, String igpCode, String anonymousId, String deviceId, String dataCenter) {
		shutdown();
		Tracker.setDataCenterId(dataCenter);
		instance = new TrackingSdk(Tracker.start(identity, anonymousId, deviceId, GLLib.getAppProperty("GAME-TRACKING-URL")));
		return instance;
	}

	public static TrackingSdk getInstance() {
		return instance;
	}

	public static boolean isBlocked(int eventId) {
		return instance != null && instance.tracker.isBlocked(eventId);
	}

	/** Tracking is locked without a tracker, or when the server has turned it off. */
	public static boolean isLockTracking() {
		return instance == null || instance.tracker.isTrackingDisabled();
	}

	public static void trackEvent(int eventId, Object... params) {
		if (instance != null) {
			instance.tracker.trackEvent(eventId, params);
		}
	}

	/**
	 * The event definitions from the game's remote config: {"<type>": {"params": [{"p": name}],
	 * "batch_size": n, "blocked": bool}}, possibly under "events".
	 */
	public static void setConfig(String config) {
		if (instance == null || config == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(config);
			instance.tracker.eventDefinitionsFrom(json.has("events") ? json.getJSONObject("events") : json);
		} catch (JSONException e) {
			// a config that is not JSON leaves the definitions as they were
		}
	}

	/** "N/A" means the player has no account yet; the anonymous id stays. */
	public static void setUserId(String userId) {
		if (instance != null && userId != null && !userId.equals("N/A")) {
			instance.tracker.setUserId(userId);
		}
	}

	/** The game services' access token, sent with the packages as fed_access_token. */
	public static void setFedAccessToken(String token) {
		if (instance != null) {
			instance.tracker.setFedAccessToken(token);
		}
	}

	public static void onPause() {
		if (instance != null) {
			instance.paused = true;
			instance.tracker.setNetworkActive(false);
		}
	}

	public static void onResume() {
		if (instance != null) {
			instance.paused = false;
			update();
		}
	}

	/** Called every frame: the sender posts only while the game runs and the device is online. */
	public static void update() {
		if (instance != null) {
			instance.tracker.setNetworkActive(!instance.paused && AppContext.isOnline());
		}
	}

	public static void shutdown() {
		if (instance != null) {
			instance.tracker.stop();
			instance = null;
		}
	}
}
