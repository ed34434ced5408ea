package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.ConnectScreen;
import com.solsatra.android.GAND.screen.HermesGiftingPopup;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.SplashScreen;
import com.solsatra.android.GAND.screen.ToastScreen;
import com.solsatra.android.GAND.sns.GiftManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The online jobs from the game's start (J33 to J37). */
@RunWith(GameRunner.class)
public class OnlineJobsTest {

	@After
	public void stop() {
		GameHost.stop();
		GameClock.timeOffset = 0L;
	}


	/** J37: when the services no longer serve this version, the start shows the blocking update notice. */
	@Test
	public void refusedVersionShowsTheUpdateNotice() throws Exception {
		GameHost.online();
		GameHost.start();
		GameHost.services().setAppStatus("upgrade_required");
		for (int frame = 0; frame < 3000 && GameHost.open(ToastScreen.class) == null; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), GameHost.open(ToastScreen.class) != null && ToastScreen.getInstance().running);
	}

	/**
	 * J35: a customer-care gift put in the player's inbox arrives with the next poll, half an hour
	 * on: its diamonds are added and the gift pop-up shows it.
	 */
	@Test
	public void inboxGiftArrivesWithThePoll() throws Exception {
		GameHost.online();
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		for (int frame = 0; frame < 600 && !OnlineManager.secureTimer.enabled; frame++) {
			GameHost.frames(1);
		}
		GameHost.frames(30);
		int diamonds = Resources2.getResourceAmount(4);
		JSONObject gift = new JSONObject().put("type", "gift").put("gift_type", "customer_care")
				.put("body", new JSONObject().put("message", "Sorry for the wait").put("gifts", new JSONArray().put(new JSONObject().put("name", "Diamonds").put("value", 30))).toString());
		assertTrue(GameHost.services().deliver(OnlineManager.getSocialStorage().getUserId(), "secured", gift));
		GameHost.frames(30);
		assertEquals(diamonds, Resources2.getResourceAmount(4));

		GameClock.advanceTime(31 * 60 * 1000L);
		for (int frame = 0; frame < 300 && GiftManager.getInstance().activeDialog == null; frame++) {
			GameHost.frames(1);
		}
		assertEquals(diamonds + 30, Resources2.getResourceAmount(4));
		// The gift waits for its pop-up (HermesGiftingPopup), which the launch queue holds back while the tutorial runs.
		assertEquals(30, GiftManager.getInstance().activeDialog.amount);
		assertEquals(HermesGiftingPopup.getInstance().popupData, GiftManager.getInstance().activeDialog);
	}

	/** J37: when the services offer an optional update and its notice file, the update notice shows once the first-launch notice is accepted. */
	@Test
	public void optionalUpdateShowsItsNotice() throws Exception {
		GameHost.online();
		GameHost.start();
		GameHost.services().setAppStatus("optional");
		GameHost.services().putAsset("NVS.JSON", "{\"url\":\"market://details?id=update\"}".getBytes("UTF-8"));
		for (int frame = 0; frame < 3000 && GameHost.open(ConnectScreen.class) == null; frame++) {
			ShopMenuScreen notice = GameHost.open(ShopMenuScreen.class);
			if (notice != null && notice.running) {
				GameHost.tapButton(notice, 13);
			}
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), GameHost.open(ConnectScreen.class) != null);
	}

	/** J37: a player whom the services ban sees the ban notice with its message at the next profile report. */
	@Test
	public void bannedPlayerSeesTheBanNotice() throws Exception {
		GameHost.online();
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		for (int frame = 0; frame < 600 && !OnlineManager.secureTimer.enabled; frame++) {
			GameHost.frames(1);
		}
		GameHost.services().putAsset("cheat_messages", "{\"text_4\":{\"en\":\"Banned for cheating\"}}".getBytes("UTF-8"));
		GameHost.services().ban(OnlineManager.getSocialStorage().getUserId(), "cheat_messages", "text_4");
		GameClock.advanceTime(6 * 60 * 1000L);
		for (int frame = 0; frame < 600 && GameHost.open(SplashScreen.class) == null; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), GameHost.open(SplashScreen.class) != null);
		assertEquals("Banned for cheating", OnlineManager.getBanReason());
	}
}
