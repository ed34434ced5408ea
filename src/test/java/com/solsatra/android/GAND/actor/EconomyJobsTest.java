package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.entity.GameEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The economy loop (jobs J11..J17), played from the game's start in the home city. */
@RunWith(GameRunner.class)
public class EconomyJobsTest {

	@Before
	public void toCity() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.frames(30);
	}

	@After
	public void stop() {
		GameHost.stop();
	}

	/** Taps a building of the city where the camera shows it. */
	private static void tapUnit(GameEntity unit) {
		float[] at = CityManager.getInstance().cityView.project(unit.position.x, unit.position.y, unit.position.z);
		GameHost.tap((int) at[0], (int) at[1]);
	}

	/** J11: City Hall's taxes accrue with time and a tap collects the whole part as cash. */
	@Test
	public void cityHallTaxesAreCollectedAsCash() {
		Resources2.setResourceAndNotify(1, 100);
		Gauge hall = CityManager.getInstance().homeCity.getMainBuilding();
		TimerManager.advanceTime(6 * 3600 * 1000L);
		GameHost.frames(10);
		int taxes = (int) hall.currentValue.getValue();
		int cash = Resources2.getResourceAmount(3);
		assertTrue("taxes " + taxes, taxes > 0);

		tapUnit(hall);
		GameHost.frames(200);

		assertEquals(cash + taxes, Resources2.getResourceAmount(3));
		assertTrue(hall.currentValue.getValue() < 1);
	}

	/** J11: taxes stop at City Hall's capacity, ceil(50 * population^0.45) (398 for 100 citizens). */
	@Test
	public void cityHallTaxesStopAtTheCapacity() {
		Resources2.setResourceAndNotify(1, 100);
		Gauge hall = CityManager.getInstance().homeCity.getMainBuilding();
		TimerManager.advanceTime(3 * 24 * 3600 * 1000L);
		GameHost.frames(10);
		int cash = Resources2.getResourceAmount(3);

		tapUnit(hall);
		GameHost.frames(200);

		assertEquals(cash + 398, Resources2.getResourceAmount(3));
	}
}
