/*
 * Handles the reply to a credential link request and reports the result to the outer handler's
 * SocialNetworkManager. A 409 conflict starts a second me request on the current network's service
 * client, handled by LinkRetryHandler, which gets this handler so it can reach both the manager
 * and the first credential list. Success ends with onLoggedIn(0) and any other failure with
 * onLoggedIn(-1).
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.endpoint.janus.JanusMeEndpoint;

import java.util.ArrayList;

final class LinkResponseHandler implements ResponseCallback {
    final JanusMeResponseHandler outer;
    /**
     * First account's credentials, read later by LinkRetryHandler when comparing the two accounts.
     */
    final ArrayList credentials;

    public LinkResponseHandler(JanusMeResponseHandler handler, ArrayList list) {
        outer = handler;
        credentials = list;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:" + response);

        // The 409 check comes before the failed flag, so a conflict takes the retry path whatever
        // failed says.
        if (response.response.statusCode == 409) {
            GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:REsource conflict");

            ServiceClient client = outer.manager.profiles[outer.manager.currentSns].serviceClient;
            JanusMeEndpoint endpoint = new JanusMeEndpoint();
            client.getAuthService().getMe(endpoint, "tag", new LinkRetryHandler(this));
        } else if (!response.response.failed) {
            GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:Janus Me:Response:No Error in Link Response");

            // Player status is sent only for network 1 when the Facebook flag is set and no trial
            // is active; the trial flag is cleared on every success either way.
            if (outer.manager.currentSns == 1 && Progression.isFacebookLoggedIn() && !StatsReporter.getTrialActive()) {
                StatsReporter.sendPlayerStatus(223739);
            }
            StatsReporter.setTrialActive(false);
            outer.manager.onLoggedIn(0);
        } else {
            GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:Janus Me:Response:Error");
            outer.manager.onLoggedIn(-1);
        }
    }
}
