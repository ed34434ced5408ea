// Stand-in for the ad-viewability SDK's script bridge: it holds the verification script once
// ScriptDownloader has fetched it and runs JavaScript in the ad WebViews.
package com.ad.session;

import android.webkit.WebView;

public final class AvidBridge {
    private static String script;

    public static boolean isAvailable() {
        return script != null;
    }

    static void setScript(String text) {
        script = text;
    }

    /**
     * A session in a WebView counts as active once the script is loaded; it is injected then.
     */
    public static boolean isSessionActive(WebView webView) {
        if (webView == null || !isAvailable()) {
            return false;
        }
        webView.loadUrl("javascript: " + script);
        return true;
    }

    public static void callJavaScript(WebView webView, String js) {
        if (webView != null && isAvailable()) {
            webView.loadUrl("javascript: " + js);
        }
    }
}
