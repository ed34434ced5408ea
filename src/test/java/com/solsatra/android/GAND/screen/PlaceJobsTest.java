package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Placing a building from the catalogue (J7), as a player past the tutorial does. */
@RunWith(GameRunner.class)
public class PlaceJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * J7: a card dragged up out of the catalogue becomes the pending building with the confirm bar
	 * (ListenerScreen) over it; confirming puts it in the city as a construction site, paid once.
	 */
	@Test
	public void aCardDraggedIntoTheCityIsPlacedAndPaidOnce() throws Exception {
		GameHost.start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		int cash = Resources2.getResourceAmount(3);

		// The first card (item 1) stands at the catalogue's left, at y 440..680.
		GameHost.drag(300, 500, 300, 100);
		GameHost.frames(10);
		GameWorld city = CityManager.getInstance().currentCity;
		Unit building = city.pendingBuilding;
		assertNotNull(GameHost.describe(), building);
		ListenerScreen bar = ListenerScreen.getInstance();
		assertTrue(GameHost.describe(), bar.running);
		assertEquals("nothing is paid before confirming", cash, Resources2.getResourceAmount(3));

		TextItemSprite confirm = bar.getButton(0);
		GameHost.tap(bar.getX() + confirm.getX() + confirm.getHeight() / 2, bar.getY() + confirm.getY() + confirm.getHeight2() / 2);
		GameHost.frames(30);

		assertNull(city.pendingBuilding);
		assertTrue(city.buildings.contains(building));
		assertTrue(building.isUnderConstruction());
		assertEquals(cash - 100, Resources2.getResourceAmount(3));
	}
}
