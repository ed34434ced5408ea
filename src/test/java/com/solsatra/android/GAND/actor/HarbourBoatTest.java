package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.ui.state.AttackAction;
import com.solsatra.android.GAND.ui.state.UpgradeSequence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J12: the boat that brings the city its citizens, on a first launch. */
@RunWith(GameRunner.class)
public class HarbourBoatTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * The tutorial's boat lies in the harbour (the city script's points) with five citizens (/DB table 3);
	 * a tap lands them, as the two houses' cap (20) and the thresholds (config 40..49) allow, and the boat
	 * sails off. The tutorial takes the city's taps until its end, and the boat still waits there then.
	 */
	@Test
	public void aTapOnTheBoatLandsItsCitizens() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		EnergyRefill boat = MinigameController.mainBoat;
		assertEquals(UpgradeSequence.frameWidth, (int) boat.getX());
		assertTrue(boat.getCurrentState() instanceof AttackAction);
		assertEquals(5, boat.stage);
		int citizens = Resources2.getResourceAmount(1);

		EventJobsTest.tapInCity(boat);
		assertEquals(0, boat.stage);
		assertTrue(boat.getCurrentState() instanceof UpgradeSequence);
		assertEquals(citizens + 5, Resources2.getResourceAmount(1));
		GameHost.frames(100);
		assertTrue(Math.abs(boat.getX() - UpgradeSequence.frameWidth) > 100);
	}
}
