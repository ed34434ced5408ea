package com.solsatra.ads.bridge;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.AdManager;
import com.solsatra.gllib.GLLib;

/**
 * The game's way into the ads SDK (glads). open starts it over the game's view, with the ad
 * server named by the app property GAME-ADS-URL (without it no ad is requested); requestAd asks
 * whether a location has a (rewarded) ad to show. The answer comes back through
 * GameEventBridge's ad commands.
 */
public final class AdsBridge {
	private static boolean opened = false;

	private AdsBridge() {
	}

	public static void open(int language) {
		if (!opened) {
			opened = true;
			AdManager.init(AppContext.getRootView(), GLLib.getAppProperty("GAME-ADS-URL"));
			AdManager.resume();
		}
		AdManager.setLanguage(language);
	}

	public static void requestAd(String location) {
		AdManager.setAnonymousAccount(OnlineManager.getCredential().toString());
		AdManager.requestBanner(location);
	}
}
