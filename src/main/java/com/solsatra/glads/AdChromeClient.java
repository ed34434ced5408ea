/*
 * Lets a page inside an ad WebView open a new window, but only when the ad config reports a valid
 * click and forces the window to open externally. In that case the page gets a fresh WebView whose
 * ExternalBrowserClient takes the first navigation, and the method returns true. Otherwise it
 * returns false, so no window is created.
 */
package com.solsatra.glads;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AdChromeClient extends WebChromeClient {
    AdWebViewClient adClient;
    WebView webView;

    AdChromeClient(AdWebViewClient adWvc, WebView wv) {
        this.adClient = adWvc;
        this.webView = wv;
    }

    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        new StringBuilder("GLWebChromeClient [ ad type: ").append(this.adClient.type).append("] onCreateWindow");
        ProgrammaticConfig adConfig = this.adClient.getAdConfig();
        boolean validClick = false;
        if (adConfig.isClickValid() && adConfig.forceWindowOpen.equals("external")) {
            new StringBuilder("GLWebChromeClient [ad type: ").append(this.adClient.type).append("] LaunchInExternalBrowser");
            WebView newWV = new WebView(this.webView.getContext());
            newWV.getSettings().setJavaScriptEnabled(true);
            newWV.setWebViewClient(new ExternalBrowserClient(this));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWV);
            resultMsg.sendToTarget();
            validClick = true;
        }
        return validClick;
    }
}
