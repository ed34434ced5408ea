package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.screen.SelectorScene;
import com.solsatra.android.GAND.stage.CollectStage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The first city crisis (J18), as quest 30 brings it to a player fresh from the tutorial. */
@RunWith(GameRunner.class)
public class CrisisQuestTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * J18 from the start: once quest 24 is claimed, quest 30 starts crisis row 1 on a kind-3
	 * building; a tap on it wins the crisis (10 XP, 20 cash), which counts quest 30, claimed by its
	 * icon in the quest slider.
	 */
	@Test
	public void questThirtyBringsTheFirstCrisisThatATapWins() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		GameHost.claimWarehouseQuest();
		AccidentManager accidents = AccidentManager.getInstance();
		for (int frame = 0; frame < 300 && !accidents.hasAccident(); frame++) {
			GameHost.frames(1);
		}
		Quest quest = QuestManager.getInstance().getQuestById(30);
		assertTrue(GameHost.describe(), quest.isStarted());
		assertTrue(accidents.currentAccident instanceof CollectStage);
		Unit marked = (Unit) accidents.currentAccident.getExtraElements().get(0);
		assertEquals(3, marked.computeMask(26));
		assertFalse(quest.allObjectivesDone());

		// Quest 25's choice of three opens beside it and holds the taps: its button 5 takes one.
		SelectorScene selector = SelectorScene.getInstance();
		for (int frame = 0; frame < 300 && !selector.running; frame++) {
			GameHost.frames(1);
		}
		GameHost.tapButton(selector, 5);
		for (int frame = 0; frame < 300 && selector.running; frame++) {
			GameHost.frames(1);
		}
		int xp = Resources2.getResourceAmount(0);
		int cash = Resources2.getResourceAmount(3);
		EventJobsTest.tapInCity(marked);
		assertFalse(accidents.hasAccident());
		assertEquals(xp + 10, Resources2.getResourceAmount(0));
		assertEquals(cash + 20, Resources2.getResourceAmount(3));
		assertTrue(quest.allObjectivesDone());

		// Quest 30's icon stands below quest 25's in the slider; its claim pays 100 cash.
		cash = Resources2.getResourceAmount(3);
		GameHost.claimQuest(1);
		assertTrue(quest.completed);
		assertEquals(cash + 100, Resources2.getResourceAmount(3));
	}
}
