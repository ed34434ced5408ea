/*
 * Builds a WebViewBridge on demand from a weakly held WebView, with the provider's visibility
 * tracker and the shared controller.
 */
package com.ixdenor.bridge;

import android.webkit.WebView;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

import java.lang.ref.WeakReference;

final class BridgeSupplier implements Supplier<Bridge> {
    private ActivityBridgeProvider provider;
    private WeakReference webViewRef;
    private BridgeController controller;

    BridgeSupplier(ActivityBridgeProvider activityBridgeProvider, WeakReference weakReference, BridgeController bridgeController) {
        this.provider = activityBridgeProvider;
        this.webViewRef = weakReference;
        this.controller = bridgeController;
    }

    @Override
    public final OptionalValue<Bridge> supply() {
        // The reference is read at call time: empty once the WebView is collected, otherwise a new
        // bridge on every call.
        WebView webView = (WebView) this.webViewRef.get();
        return webView == null ? OptionalValue.empty() : OptionalValue.of(new WebViewBridge(webView, this.provider.listener, this.controller));
    }
}
