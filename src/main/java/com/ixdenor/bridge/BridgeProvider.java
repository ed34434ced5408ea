/*
 * Entry point that turns an activity into a provider, and a provider turns a WebView into a
 * Bridge.
 */
package com.ixdenor.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.adanalytics.tracking.bridge.util.error.BridgeException;

public abstract class BridgeProvider {
    /**
     * Returns an ActivityBridgeProvider; only a BridgeException during its construction leads to
     * the FallbackBridgeProvider, whose bridges do nothing.
     */
    public static BridgeProvider forActivity(Activity activity) {
        try {
            // declares the exception for the catch below
            if (false) {
                throw (BridgeException) null;
            }
            return new ActivityBridgeProvider(activity);
        } catch (BridgeException e) {
            return new FallbackBridgeProvider();
        }
    }

    public abstract Bridge createBridge(WebView webView);
}
