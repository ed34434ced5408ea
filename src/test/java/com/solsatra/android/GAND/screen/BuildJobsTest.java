package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.Milestone;
import com.solsatra.android.GAND.board.StateData;
import com.solsatra.android.GAND.scene.TimedScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Building the city and its goals: the catalogue, levels and their preview, achievements. */
@RunWith(GameRunner.class)
public class BuildJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	private static void toCity() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameHost.frames(30);
	}

	/**
	 * To the city as a player past the tutorial, whose save holds quests 24 and 30 completed (the
	 * tutorial keeps the HUD's buttons hidden until its steps show them); the daily bonus that
	 * greets such a player is closed.
	 */
	private static void pastTutorial() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
	}

	/**
	 * J7: after the played tutorial, whose house it finished, HUD button 1 opens the build catalogue,
	 * which lists the house a new player builds first (item 6), free to place. J8: the house dragged
	 * into the city and confirmed stays a site until its build time has passed on the game clock;
	 * then the finishing tap completes it and it goes to work.
	 */
	@Test
	public void afterTheTutorialACataloguedHouseIsBuiltWhenItsTimerRunsOut() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		GameWorld city = CityManager.getInstance().currentCity;
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);

		OfflineStoreScreen store = OfflineStoreScreen.getInstance();
		assertTrue(GameHost.describe(), store.running);
		// The list is rebuilt as the catalogue opens: looked at again each frame until it shows the house.
		int house = -1;
		String listed = "";
		for (int frame = 0; frame < 200 && house < 0; frame++) {
			GameHost.frames(1);
			LinearLayout list = store.getItemList();
			listed = "";
			for (int i = 0; i < list.items.size(); i++) {
				StateData item = ((MissionSlot) list.getChild(i)).mission;
				listed += " " + item.tickCount + (item.paused ? " (paused)" : "");
				if (item.tickCount == 6 && item.label.equals("cottage") && !item.paused) {
					house = i;
				}
			}
		}
		assertTrue("the catalogue offers item 6:" + listed, house >= 0);
		// Each card is 200 wide, at y 440..680.
		GameHost.drag(100 + 200 * house, 500, 100 + 200 * house, 100);
		GameHost.frames(10);
		Unit building = city.pendingBuilding;
		// It lands where the camera looks, by the tutorial's house: dragged on to where it fits.
		dragToFreeTiles(building);
		assertEquals(0, building.getPlacementState());
		GameHost.tapButton(ListenerScreen.getInstance(), 0);
		GameHost.frames(10);
		assertTrue(GameHost.describe(), building.isUnderConstruction());

		TimerManager.advanceTime(building.computeMask(9) * 1000L);
		GameHost.finishBuilding(building);
		assertFalse("built", building.isUnderConstruction());
		assertTrue("at work", building.isActive());
	}

	/** Drags a pending building from where it stands onto the nearest tiles where it fits. */
	private static void dragToFreeTiles(Unit building) {
		int toX = 0;
		int toY = 0;
		int nearest = Integer.MAX_VALUE;
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				int distance = Math.abs(x - building.getTileX()) + Math.abs(y - building.getTileY());
				if (building.canPlaceAt(x, y) && distance < nearest) {
					nearest = distance;
					toX = x;
					toY = y;
				}
			}
		}
		float[] at = GameWorld.getCamera().worldToScreen(building.getX(), building.getY(), building.getZ()).clone();
		GameWorld.setCursorFromTile(building.getTileX(), building.getTileY(), false);
		float[] from = GameWorld.getCamera().worldToScreen(GameWorld.pixelX, GameWorld.pixelY, building.getZ()).clone();
		GameWorld.setCursorFromTile(toX, toY, false);
		float[] to = GameWorld.getCamera().worldToScreen(GameWorld.pixelX, GameWorld.pixelY, building.getZ());
		GameHost.drag((int) at[0], (int) at[1], (int) (at[0] + to[0] - from[0]), (int) (at[1] + to[1] - from[1]));
		GameHost.frames(10);
	}

	/**
	 * J7: the decorations tab (button 17) lists the fountain, locked while the player is below its level (2);
	 * button 8 closes the catalogue. J8: a tap on a service's construction site (43, level 0) opens its
	 * costs (MainMenuScreen #37: 100 cash on button 1, one row for the material, good 6); button 1 pays
	 * them and starts the build timer; once its time has passed the finishing tap raises it to level 1,
	 * which pays its construction reward (table 0 column 71: 50 cash).
	 */
	@Test
	public void decorationsTabLocksTheFountainAndAServiceSiteIsDelivered() throws Exception {
		pastTutorial();
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		OfflineStoreScreen store = OfflineStoreScreen.getInstance();
		GameHost.tapButton(store, 17);
		for (int frame = 0; frame < 100 && store.getItemList().getChild(0) == null; frame++) {
			GameHost.frames(1);
		}
		StateData fountain = ((MissionSlot) store.getItemList().getChild(0)).mission;
		assertEquals(2, fountain.tickCount);
		assertTrue("locked below level 2", fountain.paused);
		GameHost.tapButton(store, 8);
		GameHost.frames(20);
		assertFalse(GameHost.describe(), store.running);

		// The player holds the one good 6 that the tutorial's warehouse upgrade leaves, as the save does.
		Resources2.setResourceAmount(6, 1);
		int cash = Resources2.getResourceAmount(3);
		Unit site = CityManager.getInstance().currentCity.findBuildingById(43);
		EventJobsTest.tapInCity(site);
		MainMenuScreen costs = MainMenuScreen.getMainMenuScreen();
		assertTrue(GameHost.describe(), costs.running);
		assertEquals("the material's row", 1, costs.getLayout(5).getChildren().size());
		assertFalse("affordable", costs.getTextItem(1).isSelected());
		GameHost.tapButton(costs, 1);
		GameHost.frames(10);
		assertEquals(cash - 100, Resources2.getResourceAmount(3));
		assertEquals(0, Resources2.getResourceAmount(6));
		assertTrue(GameHost.describe(), site.getCurrentState() instanceof TimedScene);

		ResultPopup offer = ResultPopup.getInstance();
		if (offer.running) {
			GameHost.tapButton(offer, 5);
			GameHost.frames(10);
		}
		TimerManager.advanceTime(site.computeMask(9) * 1000L);
		GameHost.finishBuilding(site);
		assertEquals(1, site.getLevel());
		assertTrue("at work", site.isActive());
		assertEquals(cash - 100 + 50, Resources2.getResourceAmount(3));
	}

	/** J24: top-bar button 0 previews the next level that unlocks something (the level-2 fountain). */
	@Test
	public void topBarButtonPreviewsTheNextUnlock() throws Exception {
		pastTutorial();
		GameHost.tapButton(UpgradeMenu2.getInstance(), 0);
		GameHost.frames(10);

		MapScreen2 preview = MapScreen2.obtain();
		assertTrue(GameHost.describe(), preview.running);
		assertEquals(1, ((LinearLayout) preview.getScrollChild(3).content).items.size());
	}

	/**
	 * J24: XP past a level's cost raises the level and keeps the rest, and readies the level-up popup,
	 * which pays the level's diamonds and cash (1 and 100); population past a tier's threshold raises
	 * the tier, one step per threshold.
	 */
	@Test
	public void xpLevelsUpAndPopulationRaisesTiers() throws Exception {
		toCity();
		int diamonds = Resources2.getResourceAmount(4);
		int cash = Resources2.getResourceAmount(3);
		Resources2.applyResourceGain(0, 99);
		assertEquals(1, Progression.getLevel());
		Resources2.applyResourceGain(0, 151);
		GameHost.frames(10);
		assertEquals(2, Progression.getLevel());
		assertEquals(150, Resources2.getResourceAmount(0));
		assertEquals("the level-up popup is for level 2", 2, MapScreen.getInstance().selectedIndex);
		assertEquals(diamonds + 1, Resources2.getResourceAmount(4));
		assertEquals(cash + 100, Resources2.getResourceAmount(3));

		Resources2.applyResourceGain(1, 25);
		assertEquals(2, Progression.getPopulation());
	}

	/**
	 * J25: an achievement completes at its goal and is announced once; a tap on the achievements hall
	 * opens the list, led by the ready one, whose claim button pays its diamonds and moves it to the
	 * next goal.
	 */
	@Test
	public void achievementCompletesAtItsGoal() throws Exception {
		pastTutorial();
		Milestone population = AchievementTracker.getInstance().getSlot(10);
		// Its goal is 5 citizens.
		Resources2.applyResourceGain(1, 4 - Resources2.getResourceAmount(1));
		assertFalse(population.canAdvanceStage());
		Resources2.applyResourceGain(1, 1);
		GameHost.frames(10);
		assertTrue(population.canAdvanceStage());
		assertNotNull(GameHost.describe(), GameHost.open(RewardScene.class));

		EventJobsTest.tapInCity(CityManager.getInstance().homeCity.findBuildingsById(3).get(0));
		AchievementsScreen list = AchievementsScreen.getInstance();
		assertTrue(GameHost.describe(), list.running);
		AchievementItem first = (AchievementItem) list.dataHandle.getChild(0);
		AchievementItem second = (AchievementItem) list.dataHandle.getChild(1);
		assertEquals(10, first.achievement.getId());
		assertTrue("rows at their own points", second.getX() > first.getX());
		int diamonds = Resources2.getResourceAmount(4);
		TextItemSprite claim = first.getButton(6);
		// The list scrolls its rows, from the scroll container's point.
		LinearLayout rows = list.dataHandle;
		GameHost.tap(rows.getX() + first.getX() + claim.getX() + claim.getHeight() / 2,
				rows.getY() + first.getY() + claim.getY() + claim.getHeight2() / 2);
		GameHost.frames(100);

		assertEquals(diamonds + 1, Resources2.getResourceAmount(4));
		assertEquals(20, population.getTargetCount());
		assertFalse(population.canAdvanceStage());
	}
}
