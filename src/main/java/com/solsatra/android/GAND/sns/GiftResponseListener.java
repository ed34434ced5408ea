/*
 * Handles a response whose body is a JSON array of gift messages. Each object is passed in order
 * to GiftManager.handleGiftPayload, and deletion of the messages is requested afterwards.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.endpoint.hermes.HermesDeleteMessagesEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GiftResponseListener implements ResponseCallback {
    private GiftManager manager;

    public GiftResponseListener(GiftManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        // The retry timer resumes on every response, including failed ones.
        manager.retryTimer.setPaused(false);

        if (!response.response.failed) {
            String body = response.getBody();
            // An empty array body, written as [], is skipped, so no deletion request is sent for
            // it.
            if (body != null && !"[]".equals(body)) {
                try {
                    JSONArray array = new JSONArray(body);
                    int i = 0;
                    while (i < array.length()) {
                        JSONObject giftObject = array.getJSONObject(i);
                        manager.handleGiftPayload(giftObject);
                        i++;
                    }
                    // Deletion is requested only after every object has been handled. An exception
                    // from any object stops the loop, skips deletion and is only printed.
                    OnlineManager.getSocialStorage().getMessageService().request(new HermesDeleteMessagesEndpoint("secured"), "", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
