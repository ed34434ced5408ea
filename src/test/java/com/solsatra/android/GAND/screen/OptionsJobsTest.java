package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The options (HUD button 2) and "more games" (the quit dialog's button 6), from the start. */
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
	 * about, help and language; closing them lets the city run on, and the changed sound setting is
	 * kept over a restart.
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
		GameHost.tapButton(StoreScreen.getInstance(), 4);
		GameHost.frames(10);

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
	 * J39: "more games" sits in the quit dialog (the HUD's button is hidden in the tutorial); on a
	 * device without a network it says so and leaves the city as it is.
	 */
	@Test
	public void moreGamesWithoutANetworkSaysSo() throws Exception {
		GameHost.start();
		GameHost.toCity();
		GameHost.frames(30);
		assertFalse(MainMenu.getInstance().getButton(8).isVisible());
		GameHost.key("back");
		GameHost.frames(10);
		PlayScreen quit = GameHost.open(PlayScreen.class);
		assertNotNull(GameHost.describe(), quit);
		GameHost.tapButton(quit, 6);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		assertTrue(StateManager.getInstance().currentState instanceof GameScreen);
	}
}
