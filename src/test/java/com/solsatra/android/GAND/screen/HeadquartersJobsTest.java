package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.ModeBehavior;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import java.io.File;
import java.nio.file.Path;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/**
 * The Headquarters' timed chain (J23) for the Headquarters that the city holds (CITYDATA): the
 * first test plays the tutorial and leaves the app's data in target/, the second starts on it.
 */
@RunWith(GameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeadquartersJobsTest {
	private static final Path SAVED = new File("target/headquarters-jobs-data").toPath();

	@After
	public void stop() {
		GameHost.stop();
	}

	private static void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0f1c2b3d4e70");
		GameHost.start();
	}

	@Test
	public void a_theTutorialIsPlayedAndSaved() throws Exception {
		start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		GameHost.pause();
		PlaceJobsTest.copy(PlaceJobsTest.dataDir(), SAVED);
	}

	/**
	 * The next start begins the chain (quest 1005 at step 0); a tap on the Headquarters opens its
	 * screen, whose button 12 delivers the step's 50 cash; the chain's 24-hour timer brings step 1.
	 * Steps 1 and 2 (a building of row 1 finished, a harbour boat docked) are other jobs' paths:
	 * the test marks each done as a save past it holds it, and the timer moves on. Step 3 (quest
	 * 1008) is delivered on the screen, and step 4 (1009, 10 goods) too, which starts the chain's
	 * bonus (timer 1: premium orders pay half as many diamonds again) and unlocks the bonus.
	 */
	@Test
	public void b_stepsAreDeliveredAndStepFourStartsTheChainBonus() throws Exception {
		PlaceJobsTest.copy(SAVED, PlaceJobsTest.dataDir());
		start();
		for (int i = 0; i < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); i++) {
			GameHost.frames(1);
		}
		GameHost.frames(30);
		QuestManager quests = QuestManager.getInstance();
		StatusPanel headquarters = CityManager.getInstance().currentCity.findHeadquarters();
		assertTrue(GameHost.describe(), quests.getQuestById(1005).isStarted());
		assertTrue(headquarters.getCurrentState() instanceof ModeBehavior);

		// The daily bonus greets the returning player first.
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		int cash = Resources2.getResourceAmount(3);
		EventJobsTest.tapInCity(headquarters);
		assertTrue(GameHost.describe(), UpgradeScreen.getInstance().running);
		GameHost.tapButton(UpgradeScreen.getInstance(), 12);
		GameHost.frames(10);
		assertTrue(quests.getQuestById(1005).completed);
		assertEquals(cash - 50, Resources2.getResourceAmount(3));
		assertEquals(0, quests.questStep);
		// A tap beside its buttons (here on the Headquarters) closes the screen.
		EventJobsTest.tapInCity(headquarters);
		assertFalse(UpgradeScreen.getInstance().running);

		nextDay();
		assertEquals(1, quests.questStep);
		assertTrue(quests.getQuestById(1006).isStarted());
		for (int step = 1; step <= 2; step++) {
			quests.getCurrentQuest().completed = true;
			GameHost.frames(10);
			nextDay();
		}
		assertEquals(3, quests.questStep);
		deliver(headquarters);
		assertTrue(quests.getQuestById(1008).completed);
		assertFalse(QuestManager.hasBoostOne());

		// Step 4 asks for 10 goods (6), which the factory makes (J13): the player holds them, as a
		// save after production does; without them the screen dims its button.
		Resources2.setResourceAmount(6, 10);
		nextDay();
		assertEquals(4, quests.questStep);
		deliver(headquarters);
		assertTrue(GameHost.describe(), quests.getQuestById(1009).completed);
		assertEquals(0.5F, QuestManager.getBoostOneBonus(), 0F);
		assertTrue(QuestManager.getBonusUnlocked());
	}

	/** The chain's 24-hour timer runs out. */
	private static void nextDay() {
		TimerManager.advanceTime(24 * 3600 * 1000L);
		GameHost.frames(10);
	}

	/** Button 12 of the Headquarters' screen, opened by a tap on the building where it is closed. */
	private static void deliver(StatusPanel headquarters) throws ReflectiveOperationException {
		if (!UpgradeScreen.getInstance().running) {
			EventJobsTest.tapInCity(headquarters);
		}
		GameHost.tapButton(UpgradeScreen.getInstance(), 12);
		GameHost.frames(10);
	}
}
