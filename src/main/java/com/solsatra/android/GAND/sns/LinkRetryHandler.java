/*
 * Handles the second me lookup after a link conflict: it reads the other account's credentials
 * and, unless resolveWithoutPlayer settles the clash between the two credential lists, starts
 * conflict resolution. A failed response or unreadable credentials end the login with
 * onLoggedIn(-1).
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

import java.util.ArrayList;

final class LinkRetryHandler implements ResponseCallback {
    private LinkResponseHandler owner;

    public LinkRetryHandler(LinkResponseHandler handler) {
        owner = handler;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:Janus Me:Response:" + response);

        if (response.response.failed) {
            GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:Janus Me:Response:Error");
            owner.outer.manager.onLoggedIn(-1);
        } else {
            GLLib.logDebug("MiraDebug:Online:SNS: SecondCreds:");
            ArrayList secondCreds = owner.outer.manager.readCredentials(response);

            if (secondCreds == null) {
                GLLib.logDebug("MiraDebug:Online:SNS: On SNS Logged In: On Janus Me Response received: On Link Credential On Response Received:Janus Me:Response:second Acc Credentials Null");
                owner.outer.manager.onLoggedIn(-1);
            } else if (!owner.outer.manager.resolveWithoutPlayer(owner.credentials, secondCreds)) {
                // conflictSns becomes the other of networks 1 and 6; for any other current network
                // it keeps its previous value.
                if (owner.outer.manager.currentSns == 1) {
                    owner.outer.manager.conflictSns = 6;
                } else if (owner.outer.manager.currentSns == 6) {
                    owner.outer.manager.conflictSns = 1;
                }
                owner.outer.manager.beginResolveConflict(false, true);
            }
        }
    }
}
