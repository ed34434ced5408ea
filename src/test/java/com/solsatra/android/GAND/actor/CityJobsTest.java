package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.screen.ItemListScreen;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The city's orders, production, crises and roaming bonuses (J13, J14, J18, J21), as a player past the tutorial plays them. */
@RunWith(GameRunner.class)
public class CityJobsTest {

	@Before
	public void toCity() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), EventJobsTest.toCityPastTutorial());
		// The day's bonus greets the returning player: its button 6 takes it and closes it.
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(30);
	}

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * J14: each of the city's two houses gets an order (order 1 asks for one good 6); a tap on a house
	 * opens it and delivering (button 8) takes the good and pays 10 XP.
	 */
	@Test
	public void bothHousesGetOrdersThatDeliveringPays() {
		Resources2.setResourceAndNotify(6, 5);
		ArrayList<Unit> houses = CityManager.getInstance().homeCity.findBuildingsById(1);
		assertEquals(2, houses.size());
		for (Unit unit : houses) {
			BattleScene house = (BattleScene) unit;
			assertNotNull(house.controller);
			int xp = Resources2.getResourceAmount(0);
			int goods = Resources2.getResourceAmount(6);

			EventJobsTest.tapInCity(house);
			assertTrue(GameHost.describe(), ItemListScreen.getInstance().running);
			GameHost.tapButton(ItemListScreen.getInstance(), 8);
			GameHost.frames(30);

			assertEquals(goods - 1, Resources2.getResourceAmount(6));
			assertEquals(xp + 10, Resources2.getResourceAmount(0));
		}
	}
}
