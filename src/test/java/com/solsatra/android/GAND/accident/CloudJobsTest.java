package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.screen.DialogPopup;
import com.solsatra.android.GAND.screen.LeaderboardMenu;
import com.solsatra.android.GAND.screen.RewardPopup;
import com.solsatra.android.GAND.screen.TimedRewardPanel;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Base64;

import org.json.JSONObject;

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

	/**
	 * J36: a backup with more play time, made on another device, waits in the player's cloud storage;
	 * the cloud check on coming back offers it against this device's progress, the player keeps this
	 * device's, and it is backed up in its place.
	 */
	@Test
	public void cloudConflictKeepsThisDevicesProgress() throws Exception {
		String player = inTheCityOnline();
		GameHost.services().data(player, "savegame_1", backup(Progression.getInstance().accumulated + 3600000L));
		String latest = new JSONObject().put("SeshatFileKey", "savegame_1").put("Date", "1").toString();
		GameHost.services().data(player, "savegame_latest", latest);

		comeBackToTheCloudCheckOffer();
		GameHost.frames(30);
		GameHost.tapButton(RewardPopup.getInstance(), 19);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), DialogPopup.getInstance().running);
		GameHost.tapButton(DialogPopup.getInstance(), 2);
		GameHost.frames(30);
		assertFalse(GameHost.describe(), RewardPopup.getInstance().running);
		GameClock.advanceTime(6 * 60 * 1000L);
		for (int frame = 0; frame < 900 && latest.equals(GameHost.services().data(player, "savegame_latest", null)); frame++) {
			GameHost.frames(1);
		}
		assertNotEquals("savegame_1", new JSONObject(GameHost.services().data(player, "savegame_latest", null)).getString("SeshatFileKey"));
	}

	/**
	 * J36: the player's cloud storage lists two backups and names no latest one; the cloud check
	 * takes the newer one, which holds more play time than this device, and offers it.
	 */
	@Test
	public void cloudCheckTakesTheNewestOfSeveralBackups() throws Exception {
		String player = inTheCityOnline();
		long played = Progression.getInstance().accumulated;
		GameHost.services().data(player, "savegame_1", backup(0L));
		GameHost.services().data(player, "savegame_2", backup(played + 3600000L));
		GameHost.services().data(player, "savegames", new JSONObject().put("files", new org.json.JSONArray()
				.put(new JSONObject().put("SeshatFileKey", "savegame_1").put("Date", "1"))
				.put(new JSONObject().put("SeshatFileKey", "savegame_2").put("Date", "2"))).toString());

		comeBackToTheCloudCheckOffer();
	}

	/** The player leaves and comes back; the cloud check on coming back offers the cloud's backup. */
	private static void comeBackToTheCloudCheckOffer() {
		GameHost.pause();
		GameHost.frames(5);
		GameHost.resume();
		for (int frame = 0; frame < 600 && !RewardPopup.getInstance().running; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), RewardPopup.getInstance().running);
	}

	/** A backup's bytes, Base64, as another device uploads them, with the given play time. */
	private static String backup(long played) throws Exception {
		RecordStore save = new RecordStore();
		save.put(29171, new Variant(6));
		save.put(29172, new Variant(7));
		save.put(29173, new Variant(900));
		save.put(29174, new Variant(40));
		save.put(29175, new Variant(played));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		save.save(new DataOutputStream(bytes));
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * J36 (through J35's customer care): a restore message naming one of the player's backups is
	 * offered with the next poll, the backup loaded from the cloud; accepted, the game reloads with
	 * the backup's progress.
	 */
	@Test
	public void restoreMessageOffersTheBackup() throws Exception {
		String player = inTheCityOnline();
		GameHost.pause();
		GameHost.frames(5);
		GameHost.resume();
		GameHost.frames(60);
		GameClock.advanceTime(6 * 60 * 1000L);
		for (int frame = 0; frame < 900 && GameHost.services().data(player, "savegame_latest", null) == null; frame++) {
			GameHost.frames(1);
		}
		restore(player, new JSONObject(GameHost.services().data(player, "savegame_latest", null)).getString("SeshatFileKey"));
	}

	/**
	 * J36: a second restore message in the same session is offered and accepted as the first: the
	 * game reloads again, through the same fade into the city, with the backup's progress.
	 */
	@Test
	public void aSecondRestoreReloadsTheGameToo() throws Exception {
		restoreMessageOffersTheBackup();
		String player = OnlineManager.getSocialStorage().getUserId();
		String key = new JSONObject(GameHost.services().data(player, "savegame_latest", null)).getString("SeshatFileKey");
		// The restored game's advisor shows its first dialog again, closed by a tap.
		GameHost.frames(30);
		GameHost.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
		// It backs up anew and the cloud drops the restored backup, so the next message names the new one.
		GameClock.advanceTime(6 * 60 * 1000L);
		for (int frame = 0; frame < 900 && key.equals(new JSONObject(GameHost.services().data(player, "savegame_latest", null)).getString("SeshatFileKey")); frame++) {
			GameHost.frames(1);
		}
		restore(player, new JSONObject(GameHost.services().data(player, "savegame_latest", null)).getString("SeshatFileKey"));
	}

	/**
	 * Online, in the city, the advisor's first dialog closed by a tap (an offer waits while it shows)
	 * and the device registered: the player's id.
	 */
	private static String inTheCityOnline() throws Exception {
		GameHost.online();
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.frames(30);
		GameHost.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
		for (int frame = 0; frame < 600 && !OnlineManager.secureTimer.enabled; frame++) {
			GameHost.frames(1);
		}
		return OnlineManager.getSocialStorage().getUserId();
	}

	/** A restore message naming the backup, accepted and kept: the game reloads with its progress. */
	private static void restore(String player, String key) throws Exception {
		int cash = Resources2.getResourceAmount(3);
		// Progress made after the backup, as this device's save holds it: the restore takes it back.
		Resources2.setResourceAmount(3, cash + 1000);
		GameHost.services().deliver(player, "secured", new JSONObject().put("type", "OptionalRestoreSave").put("SeshatFileKey", key));
		GameClock.advanceTime(31 * 60 * 1000L);
		for (int frame = 0; frame < 600 && !TimedRewardPanel.obtain().running; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), TimedRewardPanel.obtain().running);
		GameHost.tapButton(TimedRewardPanel.obtain(), 11);
		for (int frame = 0; frame < 300 && !LeaderboardMenu.getInstance().running; frame++) {
			GameHost.frames(1);
		}
		// The restored game asks whether to keep it (button 2) or go back to this device's save; it
		// takes taps once its fade into the city ends.
		for (int frame = 0; frame < 600 && !(StateManager.getInstance().currentState instanceof GameScreen); frame++) {
			if (frame % 30 == 29) {
				GameHost.tapButton(LeaderboardMenu.getInstance(), 2);
			}
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		assertEquals(cash, Resources2.getResourceAmount(3));
	}
}
