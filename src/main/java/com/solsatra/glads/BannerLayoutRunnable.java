/*
 * Applies the latest layoutParams to the banner view, if one exists.
 */
package com.solsatra.glads;

final class BannerLayoutRunnable implements Runnable {
    public final void run() {
        if (BannerAd2.bannerView != null)
            BannerAd2.bannerView.setLayoutParams(BannerAd2.layoutParams);
    }
}
