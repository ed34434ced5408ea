package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.stage.BonusScene;
import com.solsatra.android.GAND.stage.CollectStage;
import com.solsatra.android.GAND.stage.GameStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** City crises (J18), as a player past the tutorial meets them. */
@RunWith(GameRunner.class)
public class CrisisJobsTest {

	private final AccidentManager accidents = AccidentManager.getInstance();

	/**
	 * Past the tutorial, the day's bonus taken, until the crisis (table 37 row 1) starts; the bonus
	 * (row 5, J21) takes turns with it, and where it comes first it is played first.
	 */
	@Before
	public void toCrisis() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), EventJobsTest.toCityPastTutorial());
		// The day's bonus greets the returning player: its button 6 takes it and closes it.
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(30);
		if (CityJobsTest.awaitCrisis() instanceof BonusScene) {
			CityJobsTest.playBonus((BonusScene) accidents.currentAccident);
			CityJobsTest.awaitCrisis();
		}
	}

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * J18: within minutes a crisis (table 37 row 1) marks one of the city's kind-3 buildings; a tap
	 * on it wins the crisis, which pays its 10 XP and 20 cash.
	 */
	@Test
	public void crisisMarksABuildingThatATapWins() throws Exception {
		GameStage crisis = accidents.currentAccident;
		assertTrue(crisis instanceof CollectStage);
		Unit marked = (Unit) crisis.getExtraElements().get(0);
		assertEquals(3, marked.computeMask(26));
		int xp = Resources2.getResourceAmount(0);
		int cash = Resources2.getResourceAmount(3);
		EventJobsTest.tapInCity(marked);
		assertNotSame(crisis, accidents.currentAccident);
		assertEquals(xp + 10, Resources2.getResourceAmount(0));
		assertEquals(cash + 20, Resources2.getResourceAmount(3));
	}

	/**
	 * J18: a crisis left untouched is lost when its 60 s run out (its time limit counts frames of
	 * 33 ms once the HUD has come in): it ends without its XP and costs half its 20 cash.
	 */
	@Test
	public void untouchedCrisisIsLostWhenItsTimeRunsOut() {
		GameStage crisis = accidents.currentAccident;
		int xp = Resources2.getResourceAmount(0);
		int cash = Resources2.getResourceAmount(3);
		for (int frame = 0; frame < 4000 && accidents.currentAccident == crisis; frame += 30) {
			GameHost.frames(30);
		}
		assertNotSame(crisis, accidents.currentAccident);
		assertEquals(xp, Resources2.getResourceAmount(0));
		assertEquals(cash - 10, Resources2.getResourceAmount(3));
	}
}
