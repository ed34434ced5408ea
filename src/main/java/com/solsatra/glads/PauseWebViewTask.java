/*
 * Calls the banner page's JavaScript onPause, ignoring any failure.
 */
package com.solsatra.glads;

final class PauseWebViewTask implements Runnable {
    PauseWebViewTask() {
    }

    public final void run() {
        try {
            BannerAd.webView.loadUrl("javascript:onPause()");
        } catch (Exception e) {
        }
    }
}
