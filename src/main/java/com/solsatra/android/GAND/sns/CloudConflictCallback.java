/*
 * Finishes the savegame load started while processing a cloud conflict: status 2 opens the cloud
 * conflict screen on the owning SocialNetworkManager, and any other status gives up by resolving
 * the conflict statically with code 4.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.IndexCallback;
import com.solsatra.gllib.GLLib;

final class CloudConflictCallback implements IndexCallback {
    private SocialNetworkManager owner;

    public CloudConflictCallback(SocialNetworkManager manager) {
        owner = manager;
    }

    @Override
    public final void onIndex(int status) {
        GLLib.logDebug("MiraDebug:Online:SNS: Process Cloud Conflict:Load Most Recent Savegame:On Complete:Status = " + status);

        if (status == 2) {
            owner.showCloudConflict();
        } else {
            GLLib.logDebug("CloudConflict -> LoadMostRecentSavegame -> error -> cancel");
            SocialNetworkManager.resolveCloudConflict(4);
        }
    }
}
