/*
 * Creates and shows a fullscreen MRAID interstitial from the container's queue. A new
 * MRAIDFullScreen instance serves as both of its listeners. The extra params come from AdManager,
 * and the feature list from MRAIDFullScreen. The banner is then hidden without being detached.
 */
package com.solsatra.glads;

import com.solsatra.glads.mraid.MRAIDInterstitial;

final class InterstitialShowRunnable implements Runnable {
    private String content;
    private String customData;
    private String extraData;

    private String trackingLabel;
    private boolean mraidFlag;

    InterstitialShowRunnable(String p_content, String p_customData, String p_extraData, String p_trackingLabel, boolean isGlformBanner) {
        content = p_content;
        customData = p_customData;
        extraData = p_extraData;
        trackingLabel = p_trackingLabel;
        mraidFlag = isGlformBanner;
    }

    public final void run() {
        try {
            // The flag is set before construction. If construction throws, the flag is cleared.
            MRAIDFullScreen.markAdShowing(true);
            MRAIDFullScreen.instance = new MRAIDFullScreen();

            MRAIDFullScreen.interstitial = new MRAIDInterstitial(AdManager.getAdContainer().getContext(), AdManager.getExtraParams(), content, customData, extraData, AdConfig.FULLSCREEN, MRAIDFullScreen.unsupportedFeatures, MRAIDFullScreen.instance, MRAIDFullScreen.instance, trackingLabel,
                mraidFlag);
            MRAIDFullScreen.interstitial.show();
            // Reached only when show() returned without throwing; the banner stays attached but
            // INVISIBLE.
            BannerAd2.hideView();
        } catch (Exception e) {
            String s = MRAIDFullScreen.TAG;
            e.getMessage();
            MRAIDFullScreen.adShowing = false;
        }
    }
}
