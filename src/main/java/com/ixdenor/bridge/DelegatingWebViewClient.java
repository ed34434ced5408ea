/*
 * Wraps an app's existing WebViewClient so the bridge client sits in front of it. Most overridden
 * callbacks go straight to the delegate; URL loading asks the bridge client first, and page
 * completion runs the delegate and then sets the page's init flag when the bridge state is not
 * OFF. Only the callbacks overridden here reach the delegate; any other callback gets the base
 * WebViewClient behaviour.
 */
package com.ixdenor.bridge;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class DelegatingWebViewClient extends WebViewClient {
    /**
     * Consulted only in onPageFinished, for its state controller, and in shouldOverrideUrlLoading.
     */
    private final BridgeWebViewClient bridgeClient;
    /**
     * The app's own client found by WebViewClientFinder; it gets every overridden callback, and
     * URL loading only when the bridge client declines.
     */
    private final WebViewClient delegate;

    /**
     * The byte parameter is ignored; it only selects this package-visible constructor.
     */
    DelegatingWebViewClient(WebViewClient webViewClient, BridgeWebViewClient bridgeWebViewClient, byte b) {
        this(webViewClient, bridgeWebViewClient);
    }

    private DelegatingWebViewClient(WebViewClient webViewClient, BridgeWebViewClient bridgeWebViewClient) {
        this.delegate = webViewClient;
        this.bridgeClient = bridgeWebViewClient;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // The bridge takes no part in this and the pass-through callbacks that follow.
        this.delegate.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public final void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        this.delegate.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public final void onLoadResource(WebView webView, String url) {
        this.delegate.onLoadResource(webView, url);
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // The delegate runs before the flag step, and exceptions from the flag step are swallowed,
        // so a failure there cannot affect the delegate's work.
        this.delegate.onPageFinished(webView, url);
        try {
            if (this.bridgeClient.stateController.getState() != MoatState.OFF) {
                // The || keeps a value the page set itself and sets true only when the flag is
                // unset.
                webView.loadUrl("javascript:window.__zMoatInit__ = window.__zMoatInit__ || true");
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        this.delegate.onPageStarted(webView, url, favicon);
    }

    @Override
    @TargetApi(21)
    public final void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        this.delegate.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Only this four-argument error callback is forwarded.
        this.delegate.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        this.delegate.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }

    @Override
    public final void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        this.delegate.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        this.delegate.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public final void onScaleChanged(WebView webView, float oldScale, float newScale) {
        this.delegate.onScaleChanged(webView, oldScale, newScale);
    }

    @Override
    public final void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
        this.delegate.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public final void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        this.delegate.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    @TargetApi(21)
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Both intercept forms are forwarded, so the delegate sees requests whichever form the
        // framework calls.
        return this.delegate.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return this.delegate.shouldInterceptRequest(webView, url);
    }

    @Override
    public final boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return this.delegate.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The bridge client sees every URL first and || short-circuits, so a prefixed URL, which
        // it answers true, never reaches the delegate. For other URLs it answers WebViewClient's
        // default false, or false after an exception, and the delegate's answer decides.
        return this.bridgeClient.shouldOverrideUrlLoading(webView, url) || this.delegate.shouldOverrideUrlLoading(webView, url);
    }
}
