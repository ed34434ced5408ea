/*
 * Pushes session context and native view state into one WebView as JavaScript calls through
 * AvidBridge. The WebView is held weakly, and setWebView resets sessionActive and resends the
 * context whenever a different WebView is given.
 */
package com.dratetro.webview;

import android.webkit.WebView;

import com.ad.session.AvidBridge;
import com.viewability.sdk.measurement.core.session.internal.SessionContext;
import com.dratetro.view.WeakViewHolder;

public final class WebViewSession {
    public boolean sessionActive;
    private final SessionContext sessionContext;
    private WeakViewHolder<WebView> webViewRef;

    public WebViewSession(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
        // Casting null to WebView picks the WeakViewHolder(T) constructor; a bare null would be
        // ambiguous with the Activity constructor.
        this.webViewRef = new WeakViewHolder<WebView>((WebView) null);
    }

    public void updateAvidContext() {
        // Does nothing once the WebView has been collected or before one is set; otherwise
        // sessionActive is refreshed and the context JSON is sent as the call's argument.
        WebView webView = webViewRef.ref.get();
        if (webView != null) {
            sessionActive = AvidBridge.isSessionActive(webView);
            evaluateScript("setAvidAdSessionContext(" + sessionContext.toJson().toString() + ")");
            if (sessionActive) {
            }
        }
    }

    public final void updateNativeViewState(String str) {
        evaluateScript("setNativeViewState(" + str + ")");
    }

    public void evaluateScript(String str) {
        WebView webView = this.webViewRef.ref.get();
        AvidBridge.callJavaScript(webView, str);
    }

    /**
     * Compares by identity, so passing the current WebView again is a no-op; a new one starts
     * inactive and gets the context at once.
     */
    public final void setWebView(WebView webView) {
        if (this.webViewRef.ref.get() != webView) {
            this.webViewRef.set(webView);
            this.sessionActive = false;
            updateAvidContext();
        }
    }
}
