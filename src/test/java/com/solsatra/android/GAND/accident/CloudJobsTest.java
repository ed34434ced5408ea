package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Cloud progress (J36). */
@RunWith(GameRunner.class)
public class CloudJobsTest {

	@After
	public void stop() {
		GameHost.stop();
		GameClock.timeOffset = 0L;
	}

	/**
	 * J36: once the device is registered, the cloud check on coming back to the game finds no newer
	 * progress and switches backups on: the progress is backed up to the player's cloud storage.
	 */
	@Test
	public void progressIsBackedUpAfterTheCloudCheck() throws Exception {
		GameHost.online();
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		for (int frame = 0; frame < 600 && !OnlineManager.secureTimer.enabled; frame++) {
			GameHost.frames(1);
		}
		String player = OnlineManager.getSocialStorage().getUserId();
		assertNull(GameHost.services().data(player, "savegame_latest", null));
		GameHost.pause();
		GameHost.frames(5);
		GameHost.resume();
		GameHost.frames(60);
		GameClock.advanceTime(6 * 60 * 1000L);
		for (int frame = 0; frame < 900 && GameHost.services().data(player, "savegame_latest", null) == null; frame++) {
			GameHost.frames(1);
		}
		assertNotNull(GameHost.describe(), GameHost.services().data(player, "savegame_latest", null));
	}
}
