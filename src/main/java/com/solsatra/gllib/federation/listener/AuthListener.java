package com.solsatra.gllib.federation.listener;

import org.json.JSONObject;

/**
 * Authorization callbacks; onAuthResult carries a success flag and the JSON result.
 */
public interface AuthListener {
    public void onAuthDone();

    public void onAuthResult(boolean success, JSONObject result);
}
