package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.TeleportBehavior;
import com.solsatra.android.GAND.scene.WobbleState;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ItemListScreen;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.android.GAND.screen.TextItemSprite;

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

	/**
	 * J13: a tap on the factory shows its five contracts; the first, dragged onto the drop area, takes
	 * its 10 cash and runs a minute in the first production slot; a second slot is bought for 5
	 * diamonds, and the contract dragged again takes its cash into it and runs after the first; once
	 * each minute is up a tap on the factory collects its 5 goods and 5 XP.
	 */
	@Test
	public void factoryContractRunsAndATapCollectsItsGoods() {
		Unit factory = CityManager.getInstance().homeCity.findBuildingsById(41).get(0);
		EventJobsTest.tapInCity(factory);
		ProductionScreen production = ProductionScreen.getInstance();
		assertTrue(GameHost.describe(), production.running);
		LayoutContainer contracts = production.getLayout(2);
		assertEquals(5, contracts.children.size());
		int cash = Resources2.getResourceAmount(3);
		int diamonds = Resources2.getResourceAmount(4);

		// The drop area is the screen's element 6 (440, 250, 400 x 200).
		GroupNode first = contracts.children.get(0);
		GameHost.drag(first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2, 640, 350);
		GameHost.frames(5);
		assertEquals(cash - 10, Resources2.getResourceAmount(3));
		assertNotNull(factory.items3.activeContracts[0]);

		// After the slots comes the buy button (button 1 of the last entry of layout 5).
		LayoutContainer slots = production.getLayout(5);
		GroupNode buy = slots.children.get(slots.children.size() - 1);
		TextItemSprite price = buy.getButton(1);
		GameHost.tap(buy.getX() + price.getX() + price.getHeight() / 2, buy.getY() + price.getY() + price.getHeight2() / 2);
		GameHost.frames(5);
		assertEquals(diamonds - 5, Resources2.getResourceAmount(4));
		assertEquals(2, factory.items3.activeContracts.length);

		first = contracts.children.get(0);
		GameHost.drag(first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2, 640, 350);
		GameHost.frames(5);
		assertEquals(cash - 20, Resources2.getResourceAmount(3));
		assertNotNull(factory.items3.activeContracts[1]);

		TimerManager.advanceTime(61 * 1000L);
		GameHost.frames(5);
		int xp = Resources2.getResourceAmount(0);
		// A tap beside the screen closes it; a tap on the factory collects.
		GameHost.tap(1200, 650);
		GameHost.frames(20);
		EventJobsTest.tapInCity(factory);
		assertEquals(5, Resources2.getResourceAmount(6));
		assertEquals(xp + 5, Resources2.getResourceAmount(0));

		TimerManager.advanceTime(61 * 1000L);
		GameHost.frames(5);
		EventJobsTest.tapInCity(factory);
		assertEquals(10, Resources2.getResourceAmount(6));
		assertEquals(xp + 10, Resources2.getResourceAmount(0));
	}

	/**
	 * J21: the harbour brings two charged roaming bonus objects (table 39; the city's two entries add
	 * them twice); a tap makes one bounce; within minutes it flies to one of the city's spots
	 * (CITYDATA type 35), wobbles there and roams on; a crisis (J18) may start meanwhile.
	 */
	@Test
	public void roamingBonusObjectsBounceWhenTappedAndRoamOn() {
		ArrayList<GameEntity> roaming = CityManager.getInstance().currentCity.ornaments;
		assertEquals(4, roaming.size());
		TimerActor actor = (TimerActor) roaming.get(0);
		assertTrue(actor.isCharged);
		// It roams in from the map's edge: tapped once the camera shows it clear of the screen's edges
		// and below the top bar's buttons (down to y 256).
		float[] at = GameWorld.getCamera().worldToScreen(actor.getX(), actor.getY(), actor.getZ());
		for (int frame = 0; frame < 600 && !(at[0] > 200 && at[0] < 1080 && at[1] > 260 && at[1] < 520); frame++) {
			GameHost.frames(1);
			at = GameWorld.getCamera().worldToScreen(actor.getX(), actor.getY(), actor.getZ());
		}
		GameHost.tap((int) at[0], (int) at[1]);
		assertTrue("bounces up from 1200: " + actor.getZ(), actor.getZ() < 1200);

		boolean wobbled = false;
		for (int step = 0; step < 20 && !(wobbled && actor.getCurrentState() instanceof TeleportBehavior); step++) {
			TimerManager.advanceTime(20 * 1000L);
			GameHost.frames(30);
			wobbled |= actor.getCurrentState() instanceof WobbleState;
		}
		assertTrue(wobbled);
		assertTrue(actor.getCurrentState() instanceof TeleportBehavior);
	}
}
