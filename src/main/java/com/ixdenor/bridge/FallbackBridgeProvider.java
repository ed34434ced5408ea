/*
 * Provider whose bridges are all NoOpBridge instances.
 */
package com.ixdenor.bridge;

import android.webkit.WebView;

public final class FallbackBridgeProvider extends BridgeProvider {
    @Override
    public final Bridge createBridge(WebView webView) {
        return new NoOpBridge();
    }
}
