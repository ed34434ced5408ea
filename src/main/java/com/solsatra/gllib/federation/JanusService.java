/*
 * Sends Janus authorize, me, link-credential, device-info and token-refresh requests through the
 * ServiceClient and keeps the tokens that come back. Each send method runs GLLib.debugCheck, logs
 * a label through logDebug and enqueues; authorize also records the request and stamps its scope
 * from authState. As a ResponseCallback, onResponse takes the access and refresh tokens from
 * successful authorize or refresh responses, so tokens are stored only when those responses reach
 * it. clearTokens drops both tokens but leaves fedId.
 */
package com.solsatra.gllib.federation;

import android.support.v4.app.ac;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.janus.JanusAuthorizeEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusLinkCredentialEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusMeEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusRefreshAccessTokenEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusSetDeviceInfoEndpoint;
import com.solsatra.gllib.render.RenderConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class JanusService extends ServiceBase implements ResponseCallback {
    /**
     * Set from successful authorize or refresh responses and reset to null by clearTokens.
     */
    public String accessToken;
    public JanusAuthorizeEndpoint authorizeRequest;
    public TokenList authState;
    private ArrayList<ac> listeners;
    public String refreshToken;
    /**
     * Overwritten on each successful token response, and set to null when the body has no fed_id.
     */
    public String fedId;

    public JanusService(ServiceClient client) {
        super(client);
        this.listeners = new ArrayList();
        this.authState = new TokenList();
    }

    @Override
    public final void onResponse(ResponseHolder r) {
        // Other actions and failed responses are ignored, leaving the stored tokens as they were.
        if ((r.action == RequestSpec.janusAuthorize || r.action == RequestSpec.janusRefreshAccessToken) && !r.response.failed) {
            try {
                JSONObject body = new JSONObject(r.response.getText());
                // getString throws when a key is missing. Because access_token is assigned first,
                // a body without refresh_token updates accessToken but keeps the old refreshToken,
                // and it skips both the listener call and fedId.
                this.accessToken = body.getString("access_token");
                this.refreshToken = body.getString("refresh_token");
                notifyListeners(this.accessToken);
                this.fedId = body.optString("fed_id", null);
            } catch (JSONException e) {
                GLLib.logException(e);
            }
        }
    }

    private void notifyListeners(String token) {
        // A null token returns without touching the listener list.
        if (token != null) {
            for (ac listener : this.listeners) {
            }
        }
    }

    public final void clearTokens() {
        this.accessToken = null;
        this.refreshToken = null;
    }

    public final RequestBase request(JanusAuthorizeEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        logDebug("Authorize");
        // The request is kept in authorizeRequest, and its scope is overwritten from authState
        // before client.enqueue sees it; a null authState leaves the scope as the caller set it.
        this.authorizeRequest = request;
        if (this.authState != null) {
            this.authorizeRequest.scope = this.authState.toString();
        }
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase getMe(JanusMeEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        logDebug("Me");
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase linkCredential(JanusLinkCredentialEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        logDebug("LinkCredential");
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase setDeviceInfo(JanusSetDeviceInfoEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        logDebug("SetDeviceInfo");
        return this.client.enqueue(request, prefix, listener);
    }

    public final RequestBase refreshAccessToken(JanusRefreshAccessTokenEndpoint request, String prefix, ResponseCallback listener) {
        GLLib.debugCheck();
        logDebug("Refresh token");
        return this.client.enqueue(request, prefix, listener);
    }

    /**
     * Logs only when RenderConfig.useBetaFeatures is set, under the "Federation::Janus" tag.
     */
    public static void logDebug(String s) {
        if (RenderConfig.useBetaFeatures) {
            GLLib.log(s, "Federation::Janus", 3);
        }
    }
}
