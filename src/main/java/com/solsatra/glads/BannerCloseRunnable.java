/*
 * Posted by closeExpanded to send the banner's close command.
 */
package com.solsatra.glads;

final class BannerCloseRunnable implements Runnable {
    public final void run() {
        BannerAd2.bannerView.sendCloseCommand();
    }
}
