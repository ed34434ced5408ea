/*
 * Intercepts page navigations to URLs that start with a given scheme and turns them into
 * JavaScript calls loaded back into the same WebView. The text after the prefix goes to a
 * CommandResolver, and a non-empty command becomes "functionName(argument)".
 */
package com.ixdenor.bridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BridgeWebViewClient extends WebViewClient {
    private final String urlPrefix;
    private final CommandResolver commandResolver;
    final BridgeController stateController;

    BridgeWebViewClient(String scheme, CommandResolver commandResolver, BridgeController bridgeController, byte b) {
        this(scheme, commandResolver, bridgeController);
    }

    private BridgeWebViewClient(String scheme, CommandResolver commandResolver, BridgeController bridgeController) {
        this.stateController = bridgeController;
        // Example: scheme "abc" gives the prefix "abc:", matched case-sensitively by startsWith.
        this.urlPrefix = scheme + ":";
        this.commandResolver = commandResolver;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean handled = true;
        try {
            if (url == null) {
                url = "";
            }
            if (!url.startsWith(this.urlPrefix)) {
                handled = super.shouldOverrideUrlLoading(webView, url);
            } else if (this.stateController.getState() != MoatState.OFF) {
                // Example: "abc:ping" gives "ping"; a command with functionName "f" and argument
                // "1" loads "javascript:f(1)".
                String commandText = url.substring(this.urlPrefix.length());
                String script = "";
                JsCommand command = this.commandResolver.findCommand(commandText);
                if (!command.isEmpty()) {
                    String functionName = command.functionName;
                    Object[] formatArgs = new Object[2];
                    formatArgs[0] = functionName;
                    formatArgs[1] = command.argument;
                    String format = String.format("%s(%s)", formatArgs);
                    StringBuilder stringBuilder = new StringBuilder("javascript:");
                    if (!command.isEmpty()) {
                        script = format;
                    }
                    stringBuilder.append(script);
                    webView.loadUrl(stringBuilder.toString());
                }
            }
        } catch (Exception unused) {
            handled = false;
        }
        return handled;
    }
}
