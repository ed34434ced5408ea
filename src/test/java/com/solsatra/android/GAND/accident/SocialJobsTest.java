package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.ScratchRewardState;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.LinearLayout;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.MenuScreen;
import com.solsatra.android.GAND.screen.PlaceJobsTest;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.ScrollContainer;
import com.solsatra.android.GAND.screen.ShopHud;
import com.solsatra.android.GAND.screen.ShopMenu;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The social jobs from the city: signing in to a network (J33), visiting a friend (J34). The first
 * test leaves a city past the tutorial in target/, the second launches on it.
 */
@RunWith(GameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialJobsTest {
	private static final Path SAVED = new File("target/social-jobs-data").toPath();

	@After
	public void stop() {
		GameHost.stop();
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	private static void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0f1c2b3d4e71");
		GameHost.start();
	}

	@Test
	public void a_aCityPastTheTutorialIsSaved() throws Exception {
		start();
		assertTrue(GameHost.describe(), EventJobsTest.toCityPastTutorial());
		GameHost.pause();
		PlaceJobsTest.copy(PlaceJobsTest.dataDir(), SAVED);
	}

	/**
	 * J33, J26: launched again online, the sign-in offer's button 11 opens the account-link page,
	 * whose button 6 hands the link to the platform and closes it; the launch waits for it, then
	 * goes on to the city, where the day's bonus shows.
	 */
	@Test
	public void b_theLinkPageFromTheLaunchOfferClosesAndTheDaysBonusShows() throws Exception {
		PlaceJobsTest.copy(SAVED, PlaceJobsTest.dataDir());
		GameHost.online();
		start();
		ShopMenu offer = null;
		for (int frame = 0; frame < 3000 && (offer == null || !offer.running); frame++) {
			GameHost.frames(1);
			offer = GameHost.open(ShopMenu.class);
		}
		GameHost.frames(10);
		GameHost.tapButton(offer, 11);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ResultPopup.getInstance().running);
		GameHost.tapButton(ResultPopup.getInstance(), 6);
		for (int frame = 0; frame < 3000 && !DailyBonusPanel.obtain().running; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		assertTrue(GameHost.describe(), DailyBonusPanel.obtain().running);
	}

	/** Online in the city, the options' accounts panel (options item 2). */
	private static UpgradeMenu accounts() {
		GameHost.online();
		// The options button is taken where no tutorial hint points: past the tutorial.
		assertTrue(GameHost.describe(), GameHost.playTutorial());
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
	 * leave the panel usable; with the token Facebook gives, the account links to the player's, even
	 * where another account (holding only that Facebook id) has it: the credential moves here.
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

		GameHost.services().addPlayer("facebook:4242", new JSONObject("{\"level\":3}"), "playerCurrentCity", "");
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "4242", Collections.singleton("public_profile")));
		Profile.setCurrentProfile(new Profile("4242", "Ann", "Lee", "Ann Lee"));
		GameHost.tapButton(accounts, 8);
		for (int frame = 0; frame < 300 && !OnlineManager.isFacebookConnected(); frame++) {
			GameHost.frames(1);
		}
		assertTrue(OnlineManager.isFacebookConnected());
	}

	/**
	 * J33: on a device that has Google Play services (installed here as the device would have it),
	 * Google's sign-in, which has no API client to connect, fails with the error dialog too.
	 */
	@Test
	public void googleSignInWithPlayServicesFailsWithTheErrorDialog() throws Exception {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		services.applicationInfo = new ApplicationInfo();
		services.applicationInfo.packageName = services.packageName;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
		GameHost.start();
		UpgradeMenu accounts = accounts();
		GameHost.tapButton(accounts, 9);
		for (int frame = 0; frame < 60 && !ItemDialog.obtain().running; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
	}

	/**
	 * J34: signed in to Facebook, whose stand-in lists friend 77 (a player whose uploaded city is
	 * a copy of this player's), a city of 250 people shows the social object; tapped, it opens
	 * the friends list with the friend's row; its visit button loads the friend's city, where a
	 * building holds the gift, which a tap collects; the back key returns home.
	 */
	@Test
	public void friendsAreListedAndVisited() throws Exception {
		GameHost.start();
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "4242", Collections.singleton("public_profile")));
		Profile.setCurrentProfile(new Profile("4242", "Ann", "Lee", "Ann Lee"));
		GraphRequest.setFriends("4242", new JSONArray("[{\"id\":\"77\",\"name\":\"Bob Ray\",\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]"));
		GameHost.tapButton(accounts(), 8);
		for (int frame = 0; frame < 300 && !OnlineManager.isFacebookConnected(); frame++) {
			GameHost.frames(1);
		}
		assertTrue(OnlineManager.isFacebookConnected());
		for (int i = 0; i < 3; i++) {
			GameHost.key("back");
			GameHost.frames(20);
		}
		String city = null;
		for (int frame = 0; frame < 2500 && city == null; frame += 50) {
			GameHost.frames(50);
			city = GameHost.services().data(OnlineManager.getSocialStorage().getUserId(), "playerCurrentCity", null);
		}
		GameHost.services().addPlayer("facebook:77", new JSONObject("{\"level\":3,\"inventory\":{\"population\":40}}"), "playerCurrentCity", city);
		// A returning player's save holds the population (250, tier 25 of /DB table 23) and the
		// social object shown (its tag 11059 false), as the game leaves them at 250 people.
		Resources2.setResourceAmount(1, 250);
		Progression.setPopulationAndRefresh(25);
		RecordStore tags = new RecordStore();
		tags.put(Integer.valueOf(11059), new Variant(false));
		CityManager.getInstance().homeCity.statusTracker.loadFromTags(tags);
		GameHost.frames(10);
		// The HUD's store button covers the object, and the warehouse's footprint beside it: the
		// player pans the city first.
		GameHost.drag(640, 500, 540, 300);
		GameHost.frames(10);
		Matcher object = Pattern.compile("SwitchableActor id=7 state=\\w+ \\((\\d+) (\\d+)\\)").matcher(GameHost.cityObjects());
		assertTrue(GameHost.cityObjects(), object.find());
		GameHost.tap(Integer.parseInt(object.group(1)), Integer.parseInt(object.group(2)));
		GameHost.frames(60);
		ShopHud list = GameHost.open(ShopHud.class);
		assertTrue(GameHost.describe(), list != null && list.running);
		// The rows (the sample city's, then the friend's) stand in the list's scroll content.
		Field content = ScrollContainer.class.getDeclaredField("content");
		content.setAccessible(true);
		LinearLayout rows = (LinearLayout) content.get(list.getScrollChild(2));
		assertEquals(2, rows.items.size());
		GroupNode friend = rows.items.get(1);
		TextItemSprite visit = friend.getButton(3);
		GameHost.tap(rows.getX() + friend.getX() + visit.getX() + visit.getHeight() / 2, rows.getY() + friend.getY() + visit.getY() + visit.getHeight2() / 2);
		CityManager cities = CityManager.getInstance();
		for (int frame = 0; frame < 300 && cities.currentCity == cities.homeCity; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), cities.currentCity != cities.homeCity);
		GameEntity gift = null;
		for (GameEntity building : cities.currentCity.buildings) {
			gift = building.getCurrentState() instanceof ScratchRewardState ? building : gift;
		}
		assertTrue(gift != null);
		// The player pans the city to the gift building and taps it: it pays its coins (the top
		// bar's buttons stay off in a friend's city, so the tap reaches the city).
		GameHost.frames(30);
		Pattern shown = Pattern.compile("id=\\d+ state=ScratchRewardState \\((\\d+) (\\d+)\\)");
		Matcher giftAt = shown.matcher(GameHost.cityObjects());
		for (int drag = 0; drag < 8 && !giftAt.find(); drag++) {
			float[] at = cities.cityView.project(gift.position.x, gift.position.y, gift.position.z);
			int dx = 640 - (int) at[0];
			int dy = 360 - (int) at[1];
			GameHost.drag(640, 360, 640 + Math.max(-500, Math.min(500, dx)), 360 + Math.max(-300, Math.min(300, dy)));
			GameHost.frames(30);
			giftAt = shown.matcher(GameHost.cityObjects());
		}
		assertTrue(GameHost.cityObjects(), giftAt.find(0));
		int cash = Resources2.getResourceAmount(3);
		GameHost.tap(Integer.parseInt(giftAt.group(1)), Integer.parseInt(giftAt.group(2)));
		for (int frame = 0; frame < 300 && Resources2.getResourceAmount(3) == cash; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), Resources2.getResourceAmount(3) > cash);
		GameHost.key("back");
		for (int frame = 0; frame < 300 && cities.currentCity != cities.homeCity; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), cities.currentCity == cities.homeCity);
	}
}
