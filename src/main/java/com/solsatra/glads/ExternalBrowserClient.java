/*
 * Takes the first real navigation of the temporary WebView created by AdChromeClient and sends it
 * through the ad client's programmatic handling on the original ad WebView.
 */
package com.solsatra.glads;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ExternalBrowserClient extends WebViewClient {
    private AdChromeClient chromeClient;

    ExternalBrowserClient(AdChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        LinkInfo adParsedLink;
        new StringBuilder("GLWebChromeClient [ad type: ").append(this.chromeClient.adClient.type).append("] onPageStarted: ").append(url);
        if (!url.equals("about:blank")) {
            adParsedLink = this.chromeClient.adClient.parseAdLink(url);
            this.chromeClient.adClient.applyProgrammaticAlgorithm(this.chromeClient.webView, adParsedLink.link, adParsedLink.openExternally);
            // The temporary view is destroyed once it has passed on a real URL. about:blank is
            // ignored because new windows start there.
            view.destroy();
        }
    }
}
