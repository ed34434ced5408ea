package com.ixdenor.bridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Intercepts URLs that start with the scheme prefix and runs the resolved command as JavaScript.
 */
final class BridgeWebViewClient extends WebViewClient {
    private final String urlPrefix;
    private final CommandResolver commandResolver;
    final BridgeController stateController;

    BridgeWebViewClient(String str, CommandResolver commandResolver, BridgeController bridgeController, byte b) {
        this(str, commandResolver, bridgeController);
    }

    private BridgeWebViewClient(String str, CommandResolver commandResolver, BridgeController bridgeController) {
        this.stateController = bridgeController;
        // For example, "abc" gives the prefix "abc:".
        this.urlPrefix = str + ":";
        this.commandResolver = commandResolver;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        boolean z = true;
        try {
            if (str == null) {
                str = "";
            }
            // Non-prefixed URLs get the base WebViewClient result. Prefixed URLs always return
            // true, even when OFF or the command is empty.
            if (!str.startsWith(this.urlPrefix)) {
                z = super.shouldOverrideUrlLoading(webView, str);
            } else if (this.stateController.getState() != MoatState.OFF) {
                // For example, "abc:foo" passes "foo" to the resolver and loads
                // "javascript:fn(arg)".
                String substring = str.substring(this.urlPrefix.length());
                String str2 = "";
                JsCommand findCommand = this.commandResolver.findCommand(substring);
                if (!findCommand.isEmpty()) {
                    String str3 = findCommand.functionName;
                    Object[] objArr = new Object[2];
                    objArr[0] = str3;
                    objArr[1] = findCommand.argument;
                    String format = String.format("%s(%s)", objArr);
                    StringBuilder stringBuilder = new StringBuilder("javascript:");
                    if (!findCommand.isEmpty()) {
                        str2 = format;
                    }
                    stringBuilder.append(str2);
                    webView.loadUrl(stringBuilder.toString());
                }
            }
        } catch (Exception unused) {
            // On any error the URL is not consumed, so the WebView loads it.
            z = false;
        }
        return z;
    }
}
