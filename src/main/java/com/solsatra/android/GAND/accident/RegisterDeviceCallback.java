/*
 * Handles the device-registration response. Whatever the outcome, it unpauses the secure timer and
 * flags a CRM refresh. On success it enables that timer, registers an available push token with
 * the hermes message service, sets the notification language and enable flags, and resets
 * cloud-save state. It then unpauses the profile timer, marks an SNS login as pending, stores the
 * body and turns stats events off. On failure it disables the timer and turns stats events on.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.notification.push.PushNotifier;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.android.GAND.sns.RegistrationCallback;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.hermes.HermesRegisterDeviceEndpoint;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

final class RegisterDeviceCallback implements ResponseCallback {
    public RegisterDeviceCallback() {
    }

    @Override
    public final void onResponse(ResponseHolder responseHolder) {
        OnlineManager.secureTimer.setPaused(false);
        OnlineManager.crmHandler.refreshPending = true;
        if (!responseHolder.response.failed) {
            OnlineManager.secureTimer.enabled = true;
            NotificationManager notificationManager = NotificationManager.getInstance();
            // A null or empty stored token is replaced from PushNotifier before use.
            if (notificationManager.deviceToken == null || notificationManager.deviceToken.equals("")) {
                notificationManager.deviceToken = PushNotifier.getToken();
            }
            // Checked again because PushNotifier may also have no token, in which case hermes
            // registration is skipped.
            if (notificationManager.deviceToken != null && !notificationManager.deviceToken.equals("")) {
                NotificationManager.log("Federation Register Device:" + notificationManager.deviceToken);
                OnlineManager.getSocialStorage().getMessageService().request(new HermesRegisterDeviceEndpoint(notificationManager.pushProvider, notificationManager.deviceToken), "hermes_push", new RegistrationCallback(notificationManager));
            }
            notificationManager.setRegistrationId(GLLib.getLanguageCode(TextManager.language));
            NotificationManager.setEnabled(NotificationManager.localEnabled, NotificationManager.onlineEnabled);
            CloudSaveManager cloudSaveManager = CloudSaveManager.getInstance();
            cloudSaveManager.state = 1;
            cloudSaveManager.saveAvailable = false;
            OnlineManager.profileHandler.shortTimer.setPaused(false);
            OnlineManager.snsLoginPending = true;
            GLLib.storePayload(responseHolder.getBody());
            StatsReporter.setEventsEnabled(false);
            return;
        }
        OnlineManager.secureTimer.enabled = false;
        // The checkpoint is sent only if events were already on. After a success turns them off, a
        // first failure sends nothing but turns them on, so a second failure in a row sends it.
        if (StatsReporter.getEventsEnabled()) {
            StatsReporter.sendCheckpoint(121026);
        }
        StatsReporter.setEventsEnabled(true);
    }
}
