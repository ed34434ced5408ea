package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.scene.TimedScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The first-launch tutorial (J3) and the quests after it (J22). */
@RunWith(GameRunner.class)
public class QuestJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * J3: the tutorial plays from the first launch to its end by taps, each step paying its reward
	 * (quest 1 100 cash, quest 11 20 XP, quest 23 5 diamonds), the house paid (100) and finished by
	 * its finishing tap, the warehouse upgraded (100 -> 110); tutorial mode ends and the HUD is back. J22: the next quest
	 * (24) counts the warehouse opened from the top bar and pays 200 cash on its claim; the one after
	 * it (25) offers the choice of one of three services, counts the choice and pays 100 cash.
	 */
	@Test
	public void tutorialPlaysToItsEndThenQuestsCountAndPayAndOneOfThreeIsChosen() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		assertEquals(1000, Resources2.getResourceAmount(3));
		assertEquals(20, Resources2.getResourceAmount(0));
		assertEquals(55, Resources2.getResourceAmount(4));
		assertEquals(110, Resources2.getResourceAmount(5));
		assertTrue("the HUD is back", MainMenu.getInstance().getButton(1).isVisible());
		assertFalse("the house is finished", CityManager.getInstance().currentCity.findBuildingById(7).isUnderConstruction());
		Quest next = QuestManager.getInstance().getQuestById(24);
		assertTrue(next.isStarted());
		assertFalse(next.allObjectivesDone());

		GameHost.tapButton(UpgradeMenu2.getInstance(), 14);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), next.allObjectivesDone());
		// A tap beside the warehouse closes it.
		GameHost.tap(GameHost.WIDTH - 80, GameHost.HEIGHT - 70);
		GameHost.frames(10);
		int cash = Resources2.getResourceAmount(3);
		GameHost.claimQuest();

		assertTrue(GameHost.describe(), next.isCompleted());
		assertEquals(cash + 200, Resources2.getResourceAmount(3));

		// Quest 25 follows: its start opens the choice of three services (42, 43, 44), each locked;
		// its button 6 steps to the next (43), its button 5 takes it, which starts its building.
		SelectorScene selector = SelectorScene.getInstance();
		for (int i = 0; i < 300 && !selector.running; i++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), selector.running);
		GameWorld city = CityManager.getInstance().homeCity;
		for (int id = 42; id <= 44; id++) {
			assertTrue(city.findBuildingById(id).getCurrentState() instanceof ResultScreen);
		}
		GameHost.tapButton(selector, 6);
		GameHost.frames(30);
		GameHost.tapButton(selector, 5);
		GameHost.frames(10);
		assertFalse(selector.running);
		assertTrue(city.findBuildingById(43).getCurrentState() instanceof TimedScene);
		assertTrue(city.findBuildingById(42).getCurrentState() instanceof ResultScreen);
		Quest choice = QuestManager.getInstance().getQuestById(25);
		assertTrue(GameHost.describe(), choice.allObjectivesDone());
		cash = Resources2.getResourceAmount(3);
		GameHost.claimQuest();
		assertTrue(GameHost.describe(), choice.isCompleted());
		assertEquals(cash + 100, Resources2.getResourceAmount(3));
	}
}
