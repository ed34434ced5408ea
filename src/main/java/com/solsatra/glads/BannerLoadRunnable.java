/*
 * Builds a fresh MRAIDView for the banner after detaching any old view and recomputing the layout
 * params. The view is added GONE and stays hidden until BannerAd2.mraidViewLoaded makes it
 * visible. Tracking data is cleared first, so trackEvent sends nothing until the new data loads.
 */
package com.solsatra.glads;

import android.view.View;

import com.solsatra.glads.mraid.MRAIDView;

final class BannerLoadRunnable implements Runnable {
    private String content;
    private BannerAd2 bannerListener;
    private String trackingLabel;
    private boolean mraidFlag;

    BannerLoadRunnable(String s, BannerAd2 bannerAd2, String trackLabel, boolean isGlformBanner) {
        this.content = s;
        this.bannerListener = bannerAd2;
        this.trackingLabel = trackLabel;
        this.mraidFlag = isGlformBanner;
    }

    public final void run() {
        BannerAd2.removeBanner();
        BannerAd2.updateLayoutParams();
        BannerAd2.trackingData = null;

        BannerAd2.bannerView = new MRAIDView(AdManager.getAdContainer().getContext(), null, content, BannerAd2.campaignId, BannerAd2.locationId, AdConfig.BANNER, BannerAd2.supportedFeatures, bannerListener, bannerListener, trackingLabel, mraidFlag);

        BannerAd2.bannerView.setLayoutParams(BannerAd2.layoutParams);
        BannerAd2.bannerView.setVisibility(View.GONE);

        AdManager.getAdContainer().addView(BannerAd2.bannerView);
    }
}
