/*
 * Runs the configured JavaScript callback in the WebView with the quoted URL and the raw
 * programmatic config JSON as its two arguments.
 */
package com.solsatra.glads;

import android.webkit.WebView;

import org.json.JSONObject;

final class JsCallbackRunnable implements Runnable {
    private ProgrammaticConfig config;
    private WebView webView;
    private String url;

    JsCallbackRunnable(ProgrammaticConfig prConfig, WebView view, String str) {
        this.config = prConfig;
        this.webView = view;
        this.url = str;
    }

    @Override
    public void run() {
        try {
            webView.loadUrl(String.format("javascript:%s(%s, %s);", config.jsCallback, toJsString(url), config.programmaticConfigJson));
        } catch (Exception e) {
        }
    }

    private static String toJsString(String s) {
        return JSONObject.quote(s).replace("%", "\\u0025");
    }
}
