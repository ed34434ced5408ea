/*
 * Handles the Janus "me" reply for the current network. A failed or unreadable reply ends the
 * sign-in with -1, and a credential list that already holds the network's credential ends it with
 * 0. Otherwise the credential is linked to the account, and LinkResponseHandler handles that
 * answer.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.gllib.endpoint.janus.JanusLinkCredentialEndpoint;
import com.solsatra.gllib.federation.ClientTag;
import com.solsatra.gllib.federation.ResponseCallback;
import com.solsatra.gllib.federation.ResponseHolder;

import java.util.ArrayList;

/**
 * The player's account as Janus reports it: unless it already holds the network's credential,
 * the credential is linked to it next.
 */
final class JanusMeResponseHandler implements ResponseCallback {
    final SocialNetworkManager manager;

    public JanusMeResponseHandler(SocialNetworkManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResponse(ResponseHolder response) {
        // readCredentials returns null on a body it cannot parse, so both failures take the same
        // -1 path.
        ArrayList credentials = response.isFailed() ? null : this.manager.readCredentials(response);
        if (credentials == null) {
            this.manager.onLoggedIn(-1);
            return;
        }
        SocialId id = this.manager.profiles[this.manager.currentSns];
        if (credentials.contains(id.getCredential())) {
            this.manager.onLoggedIn(0);
            return;
        }
        ClientTag tag = id.serviceClient.clientTag;
        // The credentials found go along to LinkResponseHandler.
        OnlineManager.getSocialStorage().getAuthService().linkCredential(new JanusLinkCredentialEndpoint(tag.toString(), tag.key, null), "janus_link", new LinkResponseHandler(this, credentials));
    }
}
