package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.MenuScreen;
import com.solsatra.android.GAND.screen.ShopHud;
import com.solsatra.android.GAND.screen.ShopMenu;
import com.solsatra.android.GAND.screen.UpgradeMenu;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The social jobs from the city: signing in to a network (J33), the friends list (J34). */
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

	/**
	 * J34: a city of 250 people shows the social object; tapped, it offers the sign-in, whose
	 * entry opens the friends list.
	 */
	@Test
	public void socialObjectOpensTheFriendsList() throws Exception {
		GameHost.start();
		GameHost.online();
		assertTrue(GameHost.describe(), GameHost.toCity());
		// A returning player's save holds the population (250, tier 25 of /DB table 23) and the
		// social object shown (its tag 11059 false), as the game leaves them at 250 people.
		Resources2.setResourceAmount(1, 250);
		Progression.setPopulationAndRefresh(25);
		RecordStore tags = new RecordStore();
		tags.put(Integer.valueOf(11059), new Variant(false));
		CityManager.getInstance().homeCity.statusTracker.loadFromTags(tags);
		GameHost.frames(10);
		// The HUD's store button covers the object: the player pans the city first.
		GameHost.drag(640, 500, 840, 300);
		GameHost.frames(10);
		Matcher object = Pattern.compile("SwitchableActor id=7 state=\\w+ \\((\\d+) (\\d+)\\)").matcher(GameHost.cityObjects());
		assertTrue(GameHost.cityObjects(), object.find());
		GameHost.tap(Integer.parseInt(object.group(1)), Integer.parseInt(object.group(2)));
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ShopMenu.getInstance().running);
		GameHost.tapButton(ShopMenu.getInstance(), 11);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), GameHost.open(ShopHud.class) != null && GameHost.open(ShopHud.class).running);
	}
}
