// Stand-in for the MRAID ad kit's interstitial listener.
package com.solsatra.glads.mraid;

import android.webkit.WebView;

public interface MRAIDInterstitialListener {
    void mraidInterstitialHide(MRAIDInterstitial interstitial);

    void mraidInterstitialLoaded(MRAIDInterstitial interstitial);

    void mraidInterstitialReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    void mraidInterstitialShow(MRAIDInterstitial interstitial);

    void mraidInterstitialVisibilityChanged(MRAIDInterstitial interstitial, int visibility);
}
