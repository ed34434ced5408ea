package com.solsatra.gllib.federation.listener;

import org.json.JSONObject;

/**
 * Ban callbacks; onBanResult carries the banned flag and the JSON ban message.
 */
public interface AuthListener {
    public void onBanCleared();

    public void onBanResult(boolean banned, JSONObject message);
}
