/*
 * Installs the bridge on a WebView. injectBridge refuses when JavaScript is off or when
 * WebViewClientFinder cannot read the current client, and returns false; otherwise it sets the
 * init flag when the controller's state is not OFF and installs the BridgeWebViewClient, wrapped
 * in a DelegatingWebViewClient when the WebView already had a client. The finder is built in the
 * constructor, so the first JavaScriptBridge triggers the one-time field search.
 */
package com.ixdenor.bridge;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

class JavaScriptBridge {
    final BridgeController bridgeConfig;
    final ClientFinder clientFinder;

    JavaScriptBridge(Context context, BridgeController bridgeController) {
        this.bridgeConfig = bridgeController;
        this.clientFinder = new WebViewClientFinder(context);
    }

    /**
     * The existing client is read before anything is installed, so a FAIL leaves the WebView
     * untouched.
     */
    public boolean injectBridge(String str, WebView webView, CommandResolver commandResolver) {
        if (!webView.getSettings().getJavaScriptEnabled()) {
            Log.e("JavaScriptBridge", "JavaScript is not enabled in the given WebView.");
            return false;
        }
        Pair wrapClient = this.clientFinder.wrapClient(webView);
        Result result = (Result) wrapClient.first;
        OptionalValue optionalValue = (OptionalValue) wrapClient.second;
        if (result == Result.FAIL) {
            Log.e("JavaScriptBridge", "Could not wrap existing WebViewClient transparently.");
            return false;
        }
        BridgeWebViewClient bridgeWebViewClient = new BridgeWebViewClient(str, commandResolver, this.bridgeConfig, (byte) 0);
        try {
            // Exceptions here are swallowed so a failed flag load still lets the client be
            // installed.
            if (bridgeWebViewClient.stateController.getState() != MoatState.OFF) {
                webView.loadUrl("javascript:window.__zMoatInit__ = window.__zMoatInit__ || true");
            }
        } catch (Exception unused) {
        }
        // Present only when the WebView already had a non-null client; without one the bridge
        // client is installed alone.
        if (optionalValue.isPresent()) {
            webView.setWebViewClient(new DelegatingWebViewClient((WebViewClient) optionalValue.get(), bridgeWebViewClient, (byte) 0));
        } else {
            webView.setWebViewClient(bridgeWebViewClient);
        }
        return true;
    }
}
