package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.rewards.ResultPanel;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.PurchaseScreen2;
import com.solsatra.android.GAND.screen.RewardPanel;
import com.solsatra.standin.AdServerStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The server's campaigns (J29, J32, J35): config loaded, actions run on the game's pointcuts. */
@RunWith(GameRunner.class)
public class CampaignJobsTest {

	@After
	public void stop() {
		GameHost.stop();
		GameClock.timeOffset = 0L;
	}

	/** The services' config with one campaign action on entering the city's video-bubble section. */
	private static void campaign(int actionType, String data) throws Exception {
		campaign(actionType, "video_bubble", data);
	}

	/** The services' config with one campaign action on entering the given section. */
	private static void campaign(int actionType, String section, String data) throws Exception {
		GameHost.services().setRemoteConfig(new JSONObject("{\"game\":{},\"offline_store\":{\"prices\":[]},\"fatigue_groups\":[],"
				+ "\"pointcut_actions\":[{\"id\":\"a1\",\"campaign_id\":\"c1\",\"action_type\":" + actionType + ",\"impressions\":1,"
				+ "\"pointcuts\":[{\"name\":\"enter_section\",\"conditions\":{\"section\":\"" + section + "\"}}],\"data\":" + data + "}]}"));
	}

	/**
	 * J35 (J31's server side): the config the services hand out loads with the profile report, and its
	 * gift campaign pays its diamonds through the reward panel when the city next asks for its section.
	 */
	@Test
	public void campaignGiftPaysItsDiamonds() throws Exception {
		GameHost.online();
		GameHost.start();
		campaign(9, "{\"item\":\"diamonds\",\"quantity\":25}");
		// The advisor's tutorial holds queued pop-ups and the HUD until it ends (J3).
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		int diamonds = Resources2.getResourceAmount(4);
		// Every few minutes: the profile report, then the config refresh, then the city's section.
		for (int minutes = 0; minutes < 15 && !RewardPanel.obtain().running; minutes += 3) {
			GameClock.advanceTime(3 * 60 * 1000L);
			for (int frame = 0; frame < 200 && !RewardPanel.obtain().running; frame++) {
				GameHost.frames(1);
			}
		}
		assertTrue(GameHost.describe(), RewardPanel.obtain().running);
		assertEquals(25, RewardPanel.obtain().gems);
		GameHost.tapButton(RewardPanel.obtain(), 1);
		GameHost.frames(120);
		assertEquals(diamonds + 25, Resources2.getResourceAmount(4));
	}

	/** The home city's building whose video bubble holds an ad offer, or null. */
	private static BattleScene bubble() {
		for (int type : new int[] { 0, 1, 8 }) {
			for (Unit unit : CityManager.getInstance().homeCity.getBuildingsOfType(type)) {
				BattleScene building = (BattleScene) unit;
				if (building.controller instanceof ResultPanel && ((ResultPanel) building.controller).payload != null) {
					return building;
				}
			}
		}
		return null;
	}

	/**
	 * J29: with a rewarded-video campaign and a video the ad server can serve, a bubble offers it over a
	 * building; the player taps it, watches the video, and the ad server's reward reaches the profile
	 * and the player's diamonds.
	 */
	@Test
	public void videoBubbleRewardsTheWatchedVideo() throws Exception {
		GameHost.online();
		GameHost.start();
		campaign(22, "{\"ads_location\":\"video_bubble\"}");
		GameHost.ads().rewardTo(GameHost.services(), "ads_gems", 10);
		// The advisor's tutorial holds queued pop-ups and the HUD until it ends (J3).
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		// A returning player's save holds their level: 6, where the city's video ads begin.
		Progression.setLevel(6);
		for (int minutes = 0; minutes < 15 && bubble() == null; minutes += 3) {
			GameClock.advanceTime(3 * 60 * 1000L);
			for (int frame = 0; frame < 200 && bubble() == null; frame++) {
				GameHost.frames(1);
			}
		}
		BattleScene building = bubble();
		assertNotNull(GameHost.describe(), building);
		// The building's state takes the tap: a house takes it for its bubble, the tutorial's house
		// (its build over, its finishing tap not yet given) first finishes and then takes the next.
		float[] at = CityManager.getInstance().cityView.project(building.position.x, building.position.y, building.position.z);
		int x = (int) at[0];
		int y = (int) at[1];
		PurchaseScreen2 offer = PurchaseScreen2.getInstance();
		for (int taps = 0; taps < 3 && !offer.running; taps++) {
			GameHost.tap(x, y);
			for (int frame = 0; frame < 60 && !offer.running; frame++) {
				GameHost.frames(1);
			}
		}
		assertTrue(GameHost.describe(), offer.running);
		watchTheVideo(offer, 5);
	}

	/**
	 * J29 in the store: with a rewarded-video campaign on the diamond page, the page offers the video
	 * on its ad bundle button; the player taps it, watches the video, and the ad server's reward
	 * reaches the player's diamonds.
	 */
	@Test
	public void storeAdBundlePlaysTheVideo() throws Exception {
		GameHost.online();
		GameHost.start();
		campaign(22, "iap_shop", "{\"ads_location\":\"iap_shop\"}");
		GameHost.ads().rewardTo(GameHost.services(), "ads_gems", 10);
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		// A returning player's save holds their level: 6, where the video ads begin.
		Progression.setLevel(6);
		IapMenuLayer store = IapMenuLayer.getInstance();
		// Every few minutes the config refreshes; the store's diamond page (opened by its deep link, as a
		// CRM page's link opens it) offers the video once it has loaded.
		for (int minutes = 0; minutes < 15 && !(store.running && store.getButton(2).isVisible()); minutes += 3) {
			if (store.running) {
				GameHost.tapButton(store, 11);
			}
			GameClock.advanceTime(3 * 60 * 1000L);
			GameHost.frames(200);
			GameEventBridge.queueGotoLink("goto:iap_page_gems");
			for (int frame = 0; frame < 200 && !(store.running && store.getButton(2).isVisible()); frame++) {
				GameHost.frames(1);
			}
		}
		assertTrue(GameHost.describe(), store.running && store.getButton(2).isVisible());
		watchTheVideo(store, 2);
	}

	/** Taps the screen's watch button, lets the video play for its length and waits for its 10 diamonds. */
	private static void watchTheVideo(GroupNode screen, int button) {
		int diamonds = Resources2.getResourceAmount(4);
		GameHost.tapButton(screen, button);
		GameHost.frames(30);
		// The video plays for its length on the device's clock.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdServerStandIn.VIDEO_SECONDS));
		GameHost.frames(30);
		for (int minutes = 0; minutes < 12 && Resources2.getResourceAmount(4) == diamonds; minutes += 3) {
			GameClock.advanceTime(3 * 60 * 1000L);
			for (int frame = 0; frame < 200 && Resources2.getResourceAmount(4) == diamonds; frame++) {
				GameHost.frames(1);
			}
		}
		assertEquals(diamonds + 10, Resources2.getResourceAmount(4));
	}
}
