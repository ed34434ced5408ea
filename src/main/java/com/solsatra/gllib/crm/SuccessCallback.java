/*
 * Reports a request's outcome to the CrmManager as two dispatches: a type-tagged action wrapping
 * the payload under data, with code 15, then the payload alone with code 10. On status 200 both
 * carry a zero mercury error and error_code 0. On any other status the status code and message are
 * copied in, and the second dispatch passes false as the notify flag. Unlike BundleCallback, it
 * sets no item or quantity.
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ResponseCallback;

import org.json.JSONObject;

final class SuccessCallback implements ResponseCallback {
    private CrmManager manager;
    private JSONObject payload;

    public SuccessCallback(CrmManager m, JSONObject p) {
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
                action.put(JsonKeys.dataKey, payload);
                manager.dispatch(15, notifyMercury, action);
                payload.put("error_code", 0);
                manager.dispatch(10, notifyMercury, payload);
                return;
            } catch (Exception e) {
                // Any exception, including one thrown by dispatch, ends handling here instead of
                // reaching the failure path below.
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
            manager.dispatch(10, false, payload);
        } catch (Exception e2) {
        }
    }
}
