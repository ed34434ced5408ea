package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;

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
	 * (24) counts the warehouse opened from the top bar and pays 200 cash on its claim.
	 */
	@Test
	public void tutorialPlaysToItsEndThenAQuestCountsAndPays() throws Exception {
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
	}
}
