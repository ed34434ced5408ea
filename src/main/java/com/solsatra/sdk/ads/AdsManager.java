package com.solsatra.sdk.ads;

import com.solsatra.glads.AdManager;

/**
 * Ad placements for the game's screens, over glads' AdManager.
 */
public final class AdsManager {
	private AdsManager() {
	}

	/**
	 * anchor is the banner's screen anchor as the game passes it.
	 */
	public static void showBanner(String location, int anchor) {
		AdManager.startBanner(location, anchor);
	}

	public static void showFullScreenAd(String location) {
		AdManager.preloadFullscreen(location);
	}

	/**
	 * Removes the banner and closes any full-screen ad.
	 */
	public static void hideAds() {
		AdManager.reinitAds();
		AdManager.restartAds(false, true);
	}

	public static boolean getOfflineAdsAvailable() {
		return AdManager.isAdAvailable();
	}
}
