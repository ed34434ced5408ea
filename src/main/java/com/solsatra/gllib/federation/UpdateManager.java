/*
 * Tracks update and ban state in shared preferences and tells registered listeners about it.
 * handleResponse reads eveInit and janusAuthorize results from the queue. It stores version-keyed
 * update flags, stops the client on a mandatory update or ban, and requests NVS.JSON or a ban
 * message asset. checkUpdates replays the stored flags to listeners without any request. Listener
 * lists are created on first add, and each notify method returns at once when none exist.
 */
package com.solsatra.gllib.federation;

import android.content.SharedPreferences;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.iris.IrisGetAssetEndpoint;
import com.solsatra.gllib.federation.listener.AuthListener;
import com.solsatra.gllib.federation.listener.StateListener;
import com.solsatra.social.share.SocialShare;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
	private static ArrayList<AuthListener> banListeners;
	private static ArrayList<StateListener> updateListeners;
	/**
	 * True when the GAME-SHOP property is "shop"; only then are the SocialShare status and update
	 * URL set.
	 */
	private static boolean shopBuild;

	static {
		UpdateManager.shopBuild = "shop".equals(GLLib.getAppProperty("GAME-SHOP"));
	}

	public UpdateManager() {
		super();
	}

	static void setUserBanned() {
		try {
			GLLib.getPreferences().edit().putBoolean("user_banned", true).commit();
		}
		catch(Exception e) {
			GLLib.logException(e);
		}
	}

	/**
	 * Removes the flag and tells every ban listener through onBanCleared.
	 */
	public static void clearBan() {
		// Only user_banned is removed; the permission-removal flag stays set.
		GLLib.getPreferences().edit().remove("user_banned").commit();
		if(UpdateManager.banListeners == null) {
			return;
		}

		int i = 0;
		while(i < UpdateManager.banListeners.size()) {
			UpdateManager.banListeners.get(i).onBanCleared();
			++i;
		}
	}

	private static boolean hasPermissionRemoval() {
		return GLLib.getPreferences().getBoolean("full_permission_removal", false) ? true : false;
	}

	public static boolean isBanned() {
		return GLLib.getPreferences().getBoolean("user_banned", false) ? true : false;
	}

	public static void addBanListener(AuthListener listener) {
		if(UpdateManager.banListeners == null) {
			UpdateManager.banListeners = new ArrayList();
		}

		UpdateManager.banListeners.add(listener);
	}

	public static void addUpdateListener(StateListener listener) {
		if(UpdateManager.updateListeners == null) {
			UpdateManager.updateListeners = new ArrayList();
		}

		UpdateManager.updateListeners.add(listener);
	}

	public static void showBanMessage(ServiceClient client, String assetName, String textId, int mode) {
		// The asset goes to a BanCallback, which takes textId out of it and stores a flag chosen
		// by mode.
		client.getWorkerService().request(new IrisGetAssetEndpoint(assetName), "internal_download_ban_message", new BanCallback(client, mode, textId));
	}

	/**
	 * Returns true only for a janusAuthorize 403, which tells the queue the response was consumed;
	 * every other path ends in false.
	 */
	public static boolean handleResponse(ResponseHolder holder, RequestSpec spec, int status, ServiceClient client) {
		boolean result = true;
		if(spec == RequestSpec.eveInit) {
			String version = client.identity.version;
			if(status == 403) {
				// wifiRequired becomes true only when the error body parses and its code is
				// upgrade_required_with_wifi. A null or unparsable body leaves it false, so the
				// plain mandatory flag is stored.
				boolean wifiRequired = false;
				String errorBody = holder.response.errorBody;
				if(errorBody != null) {
					try {
						if(!"upgrade_required_with_wifi".equals(new JSONObject(errorBody).optString("code"))) {
							result = false;
						}

						wifiRequired = result;
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}

				if(wifiRequired) {
					UpdateManager.setMandatoryWifi(version);
				}
				else {
					try {
						GLLib.getPreferences().edit().putBoolean("mandatory_update_" + version, true).commit();
					}
					catch(Exception e) {
						GLLib.logException(e);
					}
				}

				UpdateManager.notifyMandatory(wifiRequired);
				// The queue is cancelled and paused, so no request runs until processing is
				// enabled again.
				client.cancelAll();
				client.setProcessing(false);
				if(UpdateManager.shopBuild) {
					SocialShare.setStatus(3);
				}
			}
			else if(status == 200) {
				SharedPreferences.Editor editor = GLLib.getPreferences().edit();
				// All four flags for this version are cleared before the body is examined, so a
				// 200 resets any earlier verdict.
				editor.remove("mandatory_update_" + version);
				editor.remove("mandatory_update_wifi_" + version);
				editor.remove("optional_update_" + version);
				editor.remove("optional_update_wifi_" + version);
				editor.commit();
				// Both helpers and the check below read the same cached body, and each status
				// value matches at most one of them.
				UpdateManager.handleRequiredResponse(client, holder);
				UpdateManager.handleOptionalResponse(client, holder);
				String body = holder.getBody();
				try {
					if("optional".equals(new JSONObject(body).optString("status"))) {
						UpdateManager.setOptionalUpdate(client.identity.version);
						if(UpdateManager.shopBuild) {
							SocialShare.setStatus(1);
						}

						IrisGetAssetEndpoint endpoint = new IrisGetAssetEndpoint("NVS.JSON");
						// The optional flag is stored first. OptionalUpdateCallback later passes
						// the asset on and notifies listeners.
						client.getWorkerService().request(endpoint, "onlineworker", new OptionalUpdateCallback());
					}
				}
				catch(Exception e) {
					GLLib.logException(e);
				}
			}

			if(UpdateManager.shopBuild) {
				SocialShare.setUpdateUrl(GLLib.config.getValue("URL-UPDATE"));
			}
		}
		else if(spec == RequestSpec.janusAuthorize) {
			if(status == 403) {
				client.cancelAll();
				String errorBody = holder.response.errorBody;
				// The defaults stay when the error body or its nested reason text can't be parsed.
				// reason is itself a JSON string inside the error object.
				String assetName = "default_ban_messages";
				String textId = "text_1";
				try {
					JSONObject error = new JSONObject(errorBody);
					JSONObject reason = new JSONObject(error.getString("reason"));
					assetName = reason.getString("asset_name");
					textId = reason.getString("text_id");
				}
				catch(JSONException | NullPointerException e) {
					GLLib.logException(e);
				}

				UpdateManager.showBanMessage(client, assetName, textId, 0);
				return result;
			}
			else if(status == 200) {
				// A successful authorize lifts a stored permission removal, while a user_banned
				// flag set without one stays.
				if(UpdateManager.hasPermissionRemoval()) {
					UpdateManager.clearBan();
				}

				UpdateManager.notifyBan(false, null);
				GLLib.getPreferences().edit().remove("full_permission_removal").commit();
			}
		}

		return false;
	}

	/**
	 * Handles status optional_with_wifi by storing the wifi optional flag and requesting NVS.JSON
	 * for OptionalWifiUpdateCallback. It returns true only on that path.
	 */
	private static boolean handleOptionalResponse(ServiceClient client, ResponseHolder holder) {
		boolean result = true;
		String body = holder.getBody();
		try {
			if("optional_with_wifi".equals(new JSONObject(body).optString("status"))) {
				String version = client.identity.version;
				try {
					GLLib.getPreferences().edit().putBoolean("optional_update_wifi_" + version, true).commit();
				}
				catch(Exception e) {
					GLLib.logException(e);
				}

				if(UpdateManager.shopBuild) {
					SocialShare.setStatus(1);
				}

				client.getWorkerService().request(new IrisGetAssetEndpoint("NVS.JSON"), "onlineworker", new OptionalWifiUpdateCallback());
				return result;
			}
		}
		catch(Exception e) {
			GLLib.logException(e);
			result = false;
			return result;
		}

		result = false;
		return result;
	}

	/**
	 * Checks this version's stored flags in a fixed order and notifies only the first hit. A ban
	 * or permission removal also sends the saved message and pauses the client. Returns true if
	 * either kind fired.
	 */
	public static boolean checkUpdates(String version, ServiceClient client) {
		boolean found = true;
		if(GLLib.getPreferences().getBoolean("mandatory_update_" + version, false)) {
			UpdateManager.notifyMandatory(false);
		}
		else if(GLLib.getPreferences().getBoolean("optional_update_" + version, false)) {
			UpdateManager.notifyOptional(false);
		}
		else if(GLLib.getPreferences().getBoolean("optional_update_wifi_" + version, false)) {
			UpdateManager.notifyOptional(true);
		}
		else if(GLLib.getPreferences().getBoolean("mandatory_update_wifi_" + version, false)) {
			UpdateManager.notifyMandatory(true);
		}
		else {
			found = false;
		}

		// Ban state is checked apart from updates, so both can be reported in one call.
		if(!UpdateManager.hasPermissionRemoval() && !UpdateManager.isBanned()) {
			UpdateManager.notifyBan(false, null);
		}
		else {
			JSONObject removalMessage = null;
			try {
				// If the saved text doesn't parse, listeners get a null message.
				String message = GLLib.getPreferences().getString("full_permission_removal_message", "");
				removalMessage = new JSONObject(message);
			}
			catch(JSONException e) {
				GLLib.logException(e);
			}

			UpdateManager.notifyBan(true, removalMessage);
			client.setProcessing(false);
			found = true;
		}

		return found;
	}

	static void setPermissionRemoval() {
		try {
			GLLib.getPreferences().edit().putBoolean("full_permission_removal", true).commit();
		}
		catch(Exception e) {
			GLLib.logException(e);
		}
	}

	/**
	 * Any of the three required status values stores the wifi mandatory flag and requests NVS.JSON
	 * for a ResultHandler.
	 */
	private static boolean handleRequiredResponse(ServiceClient client, ResponseHolder holder) {
		String body = holder.getBody();
		try {
			String status = new JSONObject(body).optString("status");
			if(!"upgrade_required_with_wifi".equals(status) && !"upgrade_required".equals(status) && !"required".equals(status)) {
				return false;
			}

			UpdateManager.setMandatoryWifi(client.identity.version);
			if(UpdateManager.shopBuild) {
				SocialShare.setStatus(2);
			}

			IrisGetAssetEndpoint endpoint = new IrisGetAssetEndpoint("NVS.JSON");
			client.getWorkerService().request(endpoint, "onlineworker", new ResultHandler());
			return true;
		}
		catch(Exception e) {
			GLLib.logException(e);
			return false;
		}
	}

	/**
	 * Mandatory prompts reach listeners through onMandatoryUpdate, and optional ones below through
	 * onOptionalUpdate.
	 */
	public static void notifyMandatory(boolean wifi) {
		if(UpdateManager.updateListeners == null) {
			return;
		}

		int i = 0;
		while(i < UpdateManager.updateListeners.size()) {
			UpdateManager.updateListeners.get(i).onMandatoryUpdate(wifi);
			++i;
		}
	}

	public static void notifyOptional(boolean wifi) {
		if(UpdateManager.updateListeners == null) {
			return;
		}

		int i = 0;
		while(i < UpdateManager.updateListeners.size()) {
			UpdateManager.updateListeners.get(i).onOptionalUpdate(wifi);
			++i;
		}
	}

	public static void notifyBan(boolean banned, JSONObject message) {
		if(UpdateManager.banListeners == null) {
			return;
		}

		int i = 0;
		while(i < UpdateManager.banListeners.size()) {
			UpdateManager.banListeners.get(i).onBanResult(banned, message);
			++i;
		}
	}

	private static void setMandatoryWifi(String version) {
		// Preference writes here catch and log any exception instead of passing it to the caller.
		try {
			GLLib.getPreferences().edit().putBoolean("mandatory_update_wifi_" + version, true).commit();
		}
		catch(Exception e) {
			GLLib.logException(e);
		}
	}

	private static void setOptionalUpdate(String version) {
		try {
			GLLib.getPreferences().edit().putBoolean("optional_update_" + version, true).commit();
		}
		catch(Exception e) {
			GLLib.logException(e);
		}
	}

	static void saveRemovalMessage(String message) {
		// This text is what checkUpdates parses back into the message for ban listeners.
		try {
			GLLib.getPreferences().edit().putString("full_permission_removal_message", message).commit();
		}
		catch(Exception e) {
			GLLib.logException(e);
		}
	}
}
