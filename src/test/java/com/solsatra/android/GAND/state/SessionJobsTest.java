package com.solsatra.android.GAND.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.AchievementsScreen2;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.ItemSelectPopup;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.OptionsScreen2;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.StoreScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The session jobs from the start: first launch, intro and tutorial, the city's HUD, saving, background. */
@RunWith(GameRunner.class)
public class SessionJobsTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void stop() {
		Locale.setDefault(locale);
		GameHost.stop();
	}

	private static void framesUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			GameHost.frames(1);
		}
	}

	/**
	 * J2: on a device whose language the game has no texts for, the first launch asks for one
	 * (back alone does not pass it), then shows the notice; the answers are kept for the next launch.
	 */
	@Test
	public void firstLaunchAsksTheLanguageThenTheNotice() throws Exception {
		Locale.setDefault(new Locale("sv", "SE"));
		GameHost.start();
		framesUntil(() -> GameHost.open(StoreScreen.class) != null);
		StoreScreen picker = GameHost.open(StoreScreen.class);
		assertNotNull(GameHost.describe(), picker);
		assertFalse(TextManager.isLanguageSet());
		assertFalse(ShopMenuScreen.getInstance().running);

		GameHost.key("back");
		GameHost.frames(2);
		assertTrue(GameHost.describe(), ItemDialog.obtain().running);
		assertTrue(picker.running);
		ItemDialog.obtain().close();
		GameHost.frames(2);

		GameHost.tapButton(picker, 5);
		assertEquals(0, TextManager.getCurrentLang());
		framesUntil(() -> ShopMenuScreen.getInstance().running);
		assertTrue(GameHost.describe(), ShopMenuScreen.getInstance().running);
		assertTrue(GameHost.toCity());
		assertFalse(AppContext.loadBoolean("saveDisclaimerStatus", true, "LBC2_DISCLAIMER_RMS"));
	}

	/** J3: the intro plays before the city, and the city opens in the tutorial with its first quest. */
	@Test
	public void introLeadsIntoTheTutorial() throws Exception {
		GameHost.start();
		framesUntil(() -> GameHost.open(ShopMenuScreen.class) != null);
		GameHost.tapButton(ShopMenuScreen.getInstance(), 13);
		framesUntil(() -> !(StateManager.getInstance().currentState instanceof GameScreen2));
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof LevelState);
		assertTrue(GameHost.toCity());
		GameHost.frames(30);
		assertTrue(QuestManager.getTutorialMode());
		assertTrue(QuestManager.getInstance().getQuestById(1).started);
	}

	/** J4: the top bar's and the HUD's buttons open their screens; a drag pans the city. */
	@Test
	public void hudButtonsOpenTheirScreensAndADragPans() throws Exception {
		GameHost.start();
		assertTrue(GameHost.toCity());
		GameHost.frames(30);
		CameraController camera = CityManager.getInstance().cityView;
		float x = camera.panX, y = camera.panY;
		GameHost.drag(800, 400, 500, 300);
		GameHost.frames(10);
		assertTrue("camera stays at " + x + "," + y, camera.panX != x || camera.panY != y);

		GameHost.tapButton(UpgradeMenu2.getInstance(), 1);
		assertNotNull(GameHost.describe(), GameHost.open(ItemSelectPopup.class));
		GameHost.tap(640, 360);
		GameHost.frames(10);

		GameHost.tapButton(UpgradeMenu2.getInstance(), 2);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), AchievementsScreen2.getInstance().running);
	}

	/** J40: to the background the city saves and pauses; back in front it runs on. */
	@Test
	public void backgroundSavesAndResumeRunsOn() throws Exception {
		GameHost.start();
		assertTrue(GameHost.playTutorial());
		File save = new File(GLLib.activity.getFilesDir(), "LBC#" + GLLib.getSaveKey());
		assertTrue(save.setLastModified(0));

		GameHost.pause();
		assertTrue(GLLib.paused);
		assertTrue(save.lastModified() > 0);

		GameHost.resume();
		assertFalse(GLLib.paused);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 2);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), OptionsScreen2.getInstance().running);
	}

	/**
	 * J5: what the city saved on its way to the background is what the game's loader (load step 11's
	 * SaveManager.loadSave) reads back: the quests that a reload resets come back from the save.
	 */
	@Test
	public void theSaveBringsBackTheProgress() throws Exception {
		GameHost.start();
		assertTrue(GameHost.toCity());
		GameHost.frames(30);
		assertTrue(QuestManager.getInstance().getQuestById(1).started);
		GameHost.pause();
		GameHost.resume();

		QuestManager.getInstance().reset();
		assertFalse(QuestManager.getInstance().getQuestById(1).started);
		assertTrue(SaveManager.loadSave("LBC"));
		assertTrue(QuestManager.getInstance().getQuestById(1).started);
		assertTrue(QuestManager.getTutorialMode());
	}
}
