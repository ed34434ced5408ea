package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.MenuScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The social jobs from the city: signing in to a network (J33). */
@RunWith(GameRunner.class)
public class SocialJobsTest {

	@After
	public void stop() {
		GameHost.stop();
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	/** Online in the city, the options' accounts panel (options item 2). */
	private static UpgradeMenu accounts() {
		GameHost.online();
		assertTrue(GameHost.describe(), GameHost.toCity());
		for (int frame = 0; frame < 600 && !OnlineManager.secureTimer.enabled; frame++) {
			GameHost.frames(1);
		}
		GameHost.tapButton(MainMenu.getInstance(), 2);
		GameHost.frames(10);
		GameHost.tapButton(MenuScreen.getInstance(), 2);
		GameHost.frames(10);
		UpgradeMenu accounts = GameHost.open(UpgradeMenu.class);
		assertTrue(GameHost.describe(), accounts != null && accounts.running);
		return accounts;
	}

	/**
	 * J33: Google (no Play services here) and Facebook without a token fail with the error dialog and
	 * leave the panel usable; with the token Facebook gives, the account links to the player's.
	 */
	@Test
	public void signInFailsWithoutTheNetworkAndLinksWithIt() throws Exception {
		GameHost.start();
		UpgradeMenu accounts = accounts();
		GameHost.tapButton(accounts, 9);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		GameHost.tapButton(ItemDialog.obtain(), 2);
		GameHost.frames(10);
		assertFalse(ItemDialog.obtain().running);

		GameHost.tapButton(accounts, 8);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		assertFalse(OnlineManager.isFacebookConnected());
		GameHost.tapButton(ItemDialog.obtain(), 2);
		GameHost.frames(10);

		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "4242", Collections.singleton("public_profile")));
		Profile.setCurrentProfile(new Profile("4242", "Ann", "Lee", "Ann Lee"));
		GameHost.tapButton(accounts, 8);
		for (int frame = 0; frame < 300 && !OnlineManager.isFacebookConnected(); frame++) {
			GameHost.frames(1);
		}
		assertTrue(OnlineManager.isFacebookConnected());
	}
}
