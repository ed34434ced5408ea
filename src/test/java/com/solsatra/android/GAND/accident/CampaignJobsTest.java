package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.RewardPanel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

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
		GameHost.services().setRemoteConfig(new JSONObject("{\"game\":{},\"offline_store\":{\"prices\":[]},\"fatigue_groups\":[],"
				+ "\"pointcut_actions\":[{\"id\":\"a1\",\"campaign_id\":\"c1\",\"action_type\":" + actionType + ",\"impressions\":1,"
				+ "\"pointcuts\":[{\"name\":\"enter_section\",\"conditions\":{\"section\":\"video_bubble\"}}],\"data\":" + data + "}]}"));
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
		assertTrue(GameHost.describe(), GameHost.toCity());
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
}
