package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.MarketState;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemGridScreen;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.LevelScreen;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.ResultScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopScreen;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu2;

import java.util.ArrayList;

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
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		// The tests of a class share one sandbox, so the city and the screens a test left open stay:
		// back to the bare city HUD.
		for (GroupNode screen : new ArrayList<>(ScreenManager.getInstance().entities)) {
			if (!(screen instanceof MainMenu || screen instanceof UpgradeMenu2)) {
				screen.resume();
			}
		}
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

	/**
	 * J11: City Hall's taxes accrue with time and a tap collects the whole part as cash; they stop at
	 * its capacity, ceil(50 * population^0.45) (398 for 100 citizens).
	 */
	@Test
	public void cityHallTaxesAreCollectedAsCashUpToTheCapacity() {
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

		TimerManager.advanceTime(3 * 24 * 3600 * 1000L);
		GameHost.frames(10);
		cash = Resources2.getResourceAmount(3);
		tapUnit(hall);
		GameHost.frames(200);

		assertEquals(cash + 398, Resources2.getResourceAmount(3));
	}

	/** Opens the market from the city (its gate, quest 35, holds no objective). */
	private static BoardLevel openMarket() {
		BoardLevel market = CityManager.getInstance().homeCity.secondaryCharacter;
		tapUnit(market);
		GameHost.frames(20);
		return market;
	}

	/** Taps a button of a cell of the open market (cells sit in the market's layout 1); returns the point. */
	private static String tapCellButton(int cell, int index) {
		ResultScreen market = ResultScreen.getInstance();
		LayoutContainer cells = market.getLayout(1);
		ShopScreen card = (ShopScreen) cells.children.get(cell);
		TextItemSprite button = card.getButton(index);
		int x = market.getX() + cells.getX() + card.getX() + button.getX() + button.getHeight() / 2;
		int y = market.getY() + cells.getY() + card.getY() + button.getY() + button.getHeight2() / 2;
		GameHost.tap(x, y);
		return x + " " + y;
	}

	/**
	 * J15: the market shows its ten cells; the next cell, then the one after it, each at its own point, is bought
	 * with diamonds. A bought cell's sell button opens the listing on the good held: two units, asked one over
	 * their half price (10), are listed; the buyer comes once the sale's time (72 to 180 minutes over the unit
	 * price, times the asking price) has passed on the game clock, and a tap collects the price as cash.
	 */
	@Test
	public void marketCellIsBoughtWithDiamonds() {
		BoardLevel market = openMarket();
		assertTrue(GameHost.describe(), ResultScreen.getInstance().running);
		assertEquals(10, ResultScreen.getInstance().getLayout(1).children.size());
		int cell = market.activeIndex;
		int diamonds = Resources2.getResourceAmount(4);

		String first = tapCellButton(cell, 4);
		GameHost.frames(5);

		assertEquals(cell + 1, market.activeIndex);
		assertEquals(2, market.cells[cell].mode);
		assertEquals(diamonds - market.getSlotValue(), Resources2.getResourceAmount(4));

		assertNotEquals(first, tapCellButton(cell + 1, 4));
		GameHost.frames(5);
		assertEquals(cell + 2, market.activeIndex);
		assertEquals(diamonds - 2 * market.getSlotValue(), Resources2.getResourceAmount(4));

		// A save holds the goods: three units of good 6 (the tutorial leaves one).
		Resources2.setResourceAndNotify(6, 3);
		tapCellButton(cell, 1);
		GameHost.frames(10);
		LevelScreen listing = LevelScreen.getInstance();
		assertTrue(GameHost.describe(), listing.running);
		GameHost.tapButton(listing, 13);
		GameHost.tapButton(listing, 15);
		GameHost.tapButton(listing, 11);
		GameHost.frames(5);
		MarketState sale = market.cells[cell];
		assertEquals(3, sale.mode);
		assertEquals(1, Resources2.getResourceAmount(6));
		assertTrue("sale in " + sale.getRemainingTime(), sale.getRemainingTime() > 4320000 / 10 * 11 - 60000
				&& sale.getRemainingTime() <= 10800000 / 10 * 11);

		TimerManager.advanceTime(4 * 3600 * 1000L);
		GameHost.frames(10);
		assertEquals(4, sale.mode);
		int cash = Resources2.getResourceAmount(3);
		tapCellButton(cell, 1);
		GameHost.frames(5);
		assertEquals(cash + 11, Resources2.getResourceAmount(3));
		assertEquals(2, sale.mode);
	}

	/** J17: without the diamonds a cell costs, the store opens for the missing amount; nothing is bought. */
	@Test
	public void marketCellWithoutDiamondsOpensTheStore() {
		BoardLevel market = openMarket();
		Resources2.setResourceAndNotify(4, 0);
		int cell = market.activeIndex;

		tapCellButton(cell, 4);
		// The store opens through its loading dialog 77 (IapMenuLayer.onBack).
		GameHost.frames(100);

		assertEquals(cell, market.activeIndex);
		assertNotNull(GameHost.describe(), GameHost.open(IapMenuLayer.class));
	}

	/** Opens the warehouse upgrade from the top bar, as a player can once quest 91 is done. */
	private static void openWarehouseUpgrade() {
		QuestManager.getInstance().getQuestById(91).setCompleted(true);
		GameHost.tapButton(UpgradeMenu2.getInstance(), 14);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), ItemGridScreen.getItemGridScreen().running);
	}

	/**
	 * J16: short of a material, the upgrade button is greyed out and adds no capacity; J17: the
	 * material's buy button buys the missing ones for a diamond each; with them, the upgrade spends
	 * the listed materials (capacity / 10 - 1 of each) for 10 more capacity.
	 */
	@Test
	public void warehouseUpgradeSpendsMaterialsForCapacity() {
		int capacity = Resources2.getResourceAmount(5);
		Resources2.setResourceAndNotify(6, 1);
		openWarehouseUpgrade();

		GameHost.tapButton(ItemGridScreen.getItemGridScreen(), 3);
		GameHost.frames(10);

		assertEquals(capacity, Resources2.getResourceAmount(5));
		assertEquals(1, Resources2.getResourceAmount(6));

		ItemGridScreen grid = ItemGridScreen.getItemGridScreen();
		LayoutContainer materials = grid.getLayout(2);
		GroupNode material = materials.children.get(0);
		TextItemSprite buy = material.getButton(1);
		int diamonds = Resources2.getResourceAmount(4);
		GameHost.tap(grid.getX() + materials.getX() + material.getX() + buy.getX() + buy.getHeight() / 2,
				grid.getY() + materials.getY() + material.getY() + buy.getY() + buy.getHeight2() / 2);
		GameHost.frames(10);
		assertEquals(capacity / 10 - 1, Resources2.getResourceAmount(6));
		assertEquals(diamonds - (capacity / 10 - 2), Resources2.getResourceAmount(4));

		GameHost.tapButton(grid, 3);
		GameHost.frames(10);

		assertEquals(capacity + 10, Resources2.getResourceAmount(5));
		assertEquals(0, Resources2.getResourceAmount(6));
	}
}
