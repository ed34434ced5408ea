/*
 * After device registration, logs the server response body and hands the current online credential
 * to PushNotifier.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.notification.push.PushNotifier;

public final class RegistrationCallback implements ResponseCallback {
    public RegistrationCallback(NotificationManager manager) {
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        // Any exception while logging or handing over the credential is discarded, so failures
        // leave no trace.
        try {
            NotificationManager.log("Federation hermesRegisterDevice Result:" + response.getBody());
            OnlineManager.getInstance();
            PushNotifier.setUserCredential(OnlineManager.getCredential().toString());
        } catch (Exception e) {
        }
    }
}
