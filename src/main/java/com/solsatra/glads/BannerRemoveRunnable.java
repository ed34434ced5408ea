/*
 * Detaches the banner view from the container's queue, ignoring any exception.
 */
package com.solsatra.glads;

final class BannerRemoveRunnable implements Runnable {
    public final void run() {
        try {
            AdManager.getAdContainer().removeView(BannerAd2.bannerView);
        } catch (Exception ex) {
        }
    }
}
