/*
 * Resolves an ad redirect URL on a background thread, falling back to the original URL if no
 * Location header is found. It opens the result with any "link:" removed, then reports a banner
 * click or closes the fullscreen ad.
 */
package com.solsatra.glads;

final class RedirectResolver implements Runnable {
    private AdWebViewClient adClient;
    private String url;

    RedirectResolver(AdWebViewClient adWvc, String url) {
        this.adClient = adWvc;
        this.url = url;
    }

    public final void run() {
        String location = AdWebViewClient.fetchRedirectLocation(this.url);
        if (location == null) {
            location = this.url;
        }
        AdUtils.openUrl(location.replace("link:", ""));
        if (this.adClient.type == AdWebViewClient.TYPE_BANNER) {
            BannerAd.reportClicked();
        }
        if (this.adClient.type == AdWebViewClient.TYPE_FULLSCREEN) {
            GLAdFullScreen.reportClosed();
            GLAdFullScreen.handleBackKey();
        }
    }
}
