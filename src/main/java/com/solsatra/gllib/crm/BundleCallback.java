/*
 * Reports the outcome of a bundle request to the CrmManager as two dispatches in a fixed order. On
 * status 200 the payload gets item "bundle", quantity 1 and a zero mercury error, is nested under
 * data in a type-tagged action dispatched with code 15, and is then dispatched alone with code 12
 * and error_code 0. Any other status copies the status code and message into the payload and sends
 * the same pair, the second with the notify flag false.
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ResponseCallback;

import org.json.JSONObject;

final class BundleCallback implements ResponseCallback {
    private CrmManager manager;
    private JSONObject payload;

    public BundleCallback(CrmManager m, JSONObject p) {
        manager = m;
        payload = p;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        if (response.response.statusCode == 200) {
            try {
                boolean notifyMercury = true;
                JSONObject action = new JSONObject();
                action.put(JsonKeys.typeKey, 221908);
                payload.put(JsonKeys.mercuryActionKey, 221910);
                payload.put(JsonKeys.mercuryErrorKey, 0);
                payload.put(JsonKeys.itemKey, "bundle");
                payload.put(JsonKeys.quantityKey, 1);
                action.put(JsonKeys.dataKey, payload);
                manager.dispatch(15, notifyMercury, action);
                // error_code is added after the first dispatch, but the action nests this same
                // object, so anything that keeps that action also sees error_code.
                payload.put("error_code", 0);
                manager.dispatch(12, notifyMercury, payload);
                return;
            } catch (Exception e) {
                return;
            }
        }
        try {
            boolean notifyMercury = true;
            payload.put("error_code", response.response.statusCode);
            String errorMessage = response.response.statusMessage;
            payload.put("error_message", errorMessage);
            JSONObject action2 = new JSONObject();
            action2.put(JsonKeys.typeKey, 221908);
            payload.put(JsonKeys.mercuryActionKey, 221911);
            payload.put(JsonKeys.mercuryErrorKey, errorMessage);
            action2.put(JsonKeys.dataKey, payload);
            manager.dispatch(15, notifyMercury, action2);
            manager.dispatch(12, false, payload);
        } catch (Exception e2) {
        }
    }
}
