/*
 * Handles the server reply to linking the current network's credentials during conflict resolution
 * and reports the outcome to the owning SocialNetworkManager through onLoggedIn. On success it
 * marks the save dirty and, when constructed with refresh set, clears the auth tokens and records
 * the link and the matching login flag.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

final class LinkCredentialsCallback implements ResponseCallback {
    private SocialNetworkManager owner;
    private boolean refreshAfterLink;

    public LinkCredentialsCallback(SocialNetworkManager manager, boolean refresh) {
        owner = manager;
        refreshAfterLink = refresh;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        GLLib.logDebug("MiraDebug:Online:SNS: Begin Resolve Conflict:Link Credentials:On Response:" + response);

        if (!response.response.failed) {
            GLLib.logDebug("MiraDebug:Online:SNS: Begin Resolve Conflict:Link Credentials:On Response:No Error");
            // Only refresh mode touches tokens and login flags; sns 1 sets the Facebook flag, sns
            // 6 the Google flag, and any other value sets neither.
            if (refreshAfterLink) {
                OnlineManager.getSocialStorage().getAuthService().clearTokens();
                owner.janusLinked = true;

                if (owner.currentSns == 1) {
                    Progression.setFacebookLoggedIn(true);
                }
                if (owner.currentSns == 6) {
                    Progression.setGoogleLoggedIn(true);
                }
            }
            SaveManager.markDirty(0);
            owner.onLoggedIn(0);
        } else {
            GLLib.logDebug("MiraDebug:Online:SNS: Begin Resolve Conflict:Link Credentials:On Response:Error");

            int httpCode = response.response.statusCode;
            // HTTP 409 and 429 are both reported as 429; any other failed status, for example 500,
            // is reported as -1.
            int errorCode = (httpCode == 429 || httpCode == 409) ? 429 : -1;
            owner.onLoggedIn(errorCode);
        }
    }
}
