// Stand-in for the ad-viewability SDK's public session: opening one registers the ad's WebView
// with the SDK's session manager (com.ad.session), ending it removes it.
package com.adverification.sdk.library.core.session;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ad.session.SessionManager;
import com.ad.session.ad.web.WebAdSession;
import com.ad.session.registry.SessionRegistry;
import com.dratetro.webview.WebViewSession;
import com.viewability.sdk.measurement.core.session.internal.SessionContext;

import java.util.UUID;

public final class AdSession {
    private final String sessionId = UUID.randomUUID().toString();
    private final String sessionType;
    private final AdsListener listener;

    private AdSession(Context context, String sessionType, AdsListener listener) {
        this.sessionType = sessionType;
        this.listener = listener;
        SessionManager.getInstance().init(context);
    }

    public static AdSession createDisplaySession(Context context, AdsListener listener) {
        return new AdSession(context, "display", listener);
    }

    public static AdSession createVideoSession(Context context, AdsListener listener) {
        return new AdSession(context, "video", listener);
    }

    public void registerView(WebView webView, Activity activity) {
        SessionManager.addActivity(activity);
        WebViewSession bridge = new WebViewSession(new SessionContext(sessionId, sessionType, listener.partnerVersion));
        WebAdSession webAdSession = new WebAdSession(sessionId, bridge);
        webAdSession.adViews.add(webView);
        SessionManager.register(new com.ad.session.ad.AdSession(sessionId), webAdSession);
        bridge.setWebView(webView);
    }

    public void endSession() {
        SessionRegistry registry = SessionRegistry.getInstance();
        registry.adSessions.remove(sessionId);
        if (registry.webSessions.remove(sessionId) != null && registry.listener != null) {
            registry.listener.onSessionRemoved(registry);
        }
    }
}
