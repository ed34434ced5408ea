package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.PauseScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.igp.IgpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The options (HUD button 2) and "more games" (HUD button 8, the quit dialog's button 6), from the start. */
@RunWith(GameRunner.class)
public class OptionsJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	private static void item(int index) {
		GameHost.tapButton(MenuScreen.getInstance(), index);
		GameHost.frames(10);
	}

	/**
	 * J38: the options hold the city (quests stop) while their list opens sound (mute, vibration),
	 * about, help, language and the notification settings (each toggle in language 17's layout), and
	 * online item 5 the customer-care page; closing them lets the city run on, and the changed sound
	 * setting is kept over a restart.
	 */
	@Test
	public void optionsOpenTheirScreensAndToggleSound() throws Exception {
		GameHost.start();
		GameHost.playTutorial();
		GameHost.frames(30);
		GameHost.tapButton(MainMenu.getInstance(), 2);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), OptionsScreen2.getInstance().running);
		assertFalse(QuestManager.getInstance().enabled);

		item(4);
		assertTrue(GameHost.describe(), SettingsScreen2.getInstance().running);
		boolean muted = SoundManager.isMuted();
		boolean vibration = SoundManager.isVibrationEnabled();
		GameHost.tapButton(SettingsScreen2.getInstance(), 10);
		GameHost.tapButton(SettingsScreen2.getInstance(), 12);
		assertTrue(muted != SoundManager.isMuted());
		assertTrue(vibration != SoundManager.isVibrationEnabled());
		GameHost.tapButton(SettingsScreen2.getInstance(), 4);
		GameHost.frames(10);
		assertFalse(SettingsScreen2.getInstance().running);

		item(1);
		assertTrue(GameHost.describe(), ProfileScreen.getProfileScreen().running);
		GameHost.tapButton(ProfileScreen.getProfileScreen(), 4);
		GameHost.frames(10);
		item(7);
		assertTrue(GameHost.describe(), ShopScreen2.getInstance().running);
		GameHost.tapButton(ShopScreen2.getInstance(), 4);
		GameHost.frames(10);
		item(3);
		assertTrue(GameHost.describe(), StoreScreen.getInstance().running);
		// Language 17 (button 15) lines the notification settings' toggles up anew, one under another.
		GameHost.tapButton(StoreScreen.getInstance(), 15);
		GameHost.tapButton(StoreScreen.getInstance(), 4);
		GameHost.frames(10);
		item(0);
		for (int toggle : new int[] {5, 7, 9, 11, 13}) {
			GameHost.tapButton(SettingsScene.getInstance(), toggle);
		}
		assertFalse(NotificationManager.isBuildingEnabled() || NotificationManager.isResourceEnabled()
				|| NotificationManager.isMiniGameEnabled() || NotificationManager.isDailyEnabled() || NotificationManager.isOnlineEnabled());
		GameHost.tapButton(SettingsScene.getInstance(), 3);
		GameHost.frames(10);
		// Online, item 5 hands the customer-care page's address to the platform.
		GameHost.online();
		item(5);
		Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(GameHost.describe(), page != null && page.getDataString().startsWith(GLLib.getProperty("URL-SUPPORT")));

		item(6);
		assertFalse(GameHost.describe(), OptionsScreen2.getInstance().running);
		assertTrue(QuestManager.getInstance().enabled);

		// The background saves; a restart starts from the defaults and its loader reads the save.
		GameHost.pause();
		SoundManager.setMuted(muted);
		assertTrue(SaveManager.loadSave("LBC"));
		assertTrue(muted != SoundManager.isMuted());
	}

	/**
	 * J39: "more games" is the HUD's button 8 and the quit dialog's button 6; on a device without a
	 * network each says so and leaves the city as it is. With the network up, button 8 opens the
	 * more-games state (PauseScreen) on its page; its open button hands the page's address to the
	 * platform, its close button and the back key lead back to the city, which takes the back key
	 * again, and button 8 opens the page again, as does the quit dialog's button 6.
	 */
	@Test
	public void moreGamesSaysSoOfflineAndOpensItsPageOnline() throws Exception {
		GameHost.start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 8);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		GameHost.tapButton(ItemDialog.obtain(), 2);
		GameHost.frames(10);

		GameHost.key("back");
		GameHost.frames(10);
		PlayScreen quit = GameHost.open(PlayScreen.class);
		assertNotNull(GameHost.describe(), quit);
		GameHost.tapButton(quit, 6);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		assertTrue(StateManager.getInstance().currentState instanceof GameScreen);
		GameHost.tapButton(ItemDialog.obtain(), 2);
		GameHost.tapButton(quit, 2);
		GameHost.frames(10);

		GameHost.online();
		GameHost.tapButton(MainMenu.getInstance(), 8);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof PauseScreen);
		assertTrue(IgpManager.isRunning());
		// The page's open button (sprite 0's 64 px frames: the bottom middle) hands its address to the
		// platform from the page's request thread, on the device's time, which the frames take while the
		// page runs; until then the page takes no tap. Its close button stands at the bottom right.
		GameHost.tap(640, 686);
		GameHost.frames(5);
		for (int i = 0; i < 600 && StateManager.getInstance().currentState instanceof PauseScreen; i++) {
			GameHost.tap(1246, 686);
			GameHost.frames(5);
		}
		Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GLLib.getProperty("URL-GMCL"), page.getDataString());
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		assertFalse(IgpManager.isRunning());

		GameHost.key("back");
		GameHost.frames(10);
		quit = GameHost.open(PlayScreen.class);
		assertNotNull(GameHost.describe(), quit);
		GameHost.tapButton(quit, 2);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 8);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof PauseScreen);
		GameHost.key("back");
		GameHost.frames(10);
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		assertTrue(GameHost.describe(), MainMenu.getInstance().running);
		assertFalse(IgpManager.isRunning());

		// Online, the quit dialog's button 6 (which suspends the game first) opens the page too.
		GameHost.key("back");
		GameHost.frames(10);
		GameHost.tapButton(GameHost.open(PlayScreen.class), 6);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof PauseScreen);
		GameHost.key("back");
		GameHost.frames(10);
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
	}
}
