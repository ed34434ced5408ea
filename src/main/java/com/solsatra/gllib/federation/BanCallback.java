/*
 * Handles the downloaded ban message. On success it stops the client's queue, stores a flag and
 * saves the JSON object found under messageKey. Ban listeners are told in every case, with null
 * when the request failed or parsing threw.
 */
package com.solsatra.gllib.federation;

import com.solsatra.gllib.GLLib;

import org.json.JSONException;
import org.json.JSONObject;

final class BanCallback implements ResponseCallback {
	private ServiceClient service;
	private int mode;
	private String messageKey;

	public BanCallback(ServiceClient service, int mode, String messageKey) {
		super();
		this.service = service;
		this.mode = mode;
		this.messageKey = messageKey;
	}

	@Override
	public final void onResponse(ResponseHolder response) {
		JSONObject message = null;
		if(!response.isFailed()) {
			String body = response.getBody();
			this.service.cancelAll();
			this.service.setProcessing(false);
			// Mode 0 stores the permission-removal flag; any other value stores the banned flag.
			if(this.mode == 0) {
				UpdateManager.setPermissionRemoval();
			}
			else {
				UpdateManager.setUserBanned();
			}

			try {
				message = new JSONObject(body).getJSONObject(this.messageKey);
				UpdateManager.saveRemovalMessage(message.toString());
			}
			catch(JSONException e) {
				GLLib.logException(e);
			}
		}

		UpdateManager.notifyBan(true, message);
	}
}
