/*
 * Hides the active banner from the container's queue. It reports the event, deactivates the
 * banner, sends the page its hide and close, detaches the view and ends any session held in
 * MRAIDView.avidSession. With no active view it only clears the hiding flag. Exceptions are
 * swallowed, and the flag is cleared either way.
 */
package com.solsatra.glads;

import com.solsatra.glads.mraid.MRAIDView;

final class BannerHideRunnable implements Runnable {
    public final void run() {
        try {
            new StringBuilder("Static hide MRAIDBanner:").append(BannerAd2.bannerView == null ? "isNull" : "notNull");
            if (BannerAd2.bannerView != null && BannerAd2.active) {
                BannerAd2.trackEvent(165062, 165064, ButtonIds.ID_CLOSE, "0");
                BannerAd2.setActiveFalse();
                BannerAd2.closeBannerView();
                BannerAd2.removeBanner();
                if (MRAIDView.avidSession != null) {
                    MRAIDView.avidSession.endSession();
                    MRAIDView.avidSession = null;
                }
            }
        } catch (Exception e) {
            new StringBuilder("Exception: ").append(e.getMessage());
        }
        BannerAd2.setHidingFalse();
    }
}
