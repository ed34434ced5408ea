// Stand-in for the viewability bridge SDK's measuring bridge of one ad WebView: start() wraps the
// WebView's client so that "moat:" URLs from the ad script get the activity's visibility back.
package com.ixdenor.bridge;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

final class WebViewBridge extends JavaScriptBridge implements Bridge, CommandResolver {
    private final WeakReference<WebView> webViewRef;
    private final Visibility visibility;
    private boolean active;

    WebViewBridge(WebView webView, Visibility visibility, BridgeController controller) {
        super(webView.getContext(), controller);
        this.webViewRef = new WeakReference<WebView>(webView);
        this.visibility = visibility;
    }

    @Override
    public boolean isActive() {
        return active && bridgeConfig.getState() == MoatState.ON;
    }

    @Override
    public void start() {
        WebView webView = webViewRef.get();
        active = webView != null && injectBridge("moat", webView, this);
    }

    @Override
    public JsCommand findCommand(String name) {
        if ("visibility".equals(name)) {
            return new JsCommand("window.__zMoatVisibility__", String.valueOf(visibility.isVisible()));
        }
        return JsCommand.EMPTY;
    }
}
