package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.board.Milestone;
import com.solsatra.android.GAND.board2.StateData;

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

	/** J7: HUD button 1 opens the build catalogue, which lists the house a new player builds first (item 6). */
	@Test
	public void hudButtonOpensTheCatalogueWithTheHouse() throws Exception {
		pastTutorial();
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);

		OfflineStoreScreen store = OfflineStoreScreen.getInstance();
		assertTrue(GameHost.describe(), store.running);
		LinearLayout list = store.getItemList();
		boolean house = false;
		for (int i = 0; i < list.children2.size(); i++) {
			StateData item = ((MissionSlot) list.getChild(i)).mission;
			house |= item.tickCount == 6 && item.label.equals("cottage");
		}
		assertTrue("the catalogue lists item 6", house);
	}

	/** J7: the decorations tab (button 17) lists the fountain, locked while the player is below its level (2). */
	@Test
	public void decorationsTabLocksTheFountainUntilLevel2() throws Exception {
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
	}

	/** J24: top-bar button 0 previews the next level that unlocks something (the level-2 fountain). */
	@Test
	public void topBarButtonPreviewsTheNextUnlock() throws Exception {
		pastTutorial();
		GameHost.tapButton(UpgradeMenu2.getInstance(), 0);
		GameHost.frames(10);

		MapScreen2 preview = MapScreen2.obtain();
		assertTrue(GameHost.describe(), preview.running);
		assertEquals(1, ((LinearLayout) preview.getScrollChild(3).content).children2.size());
	}

	/**
	 * J24: XP past a level's cost raises the level and keeps the rest, and readies the level-up popup;
	 * population past a tier's threshold raises the tier, one step per threshold.
	 */
	@Test
	public void xpLevelsUpAndPopulationRaisesTiers() throws Exception {
		toCity();
		Resources2.applyResourceGain(0, 99);
		assertEquals(1, Progression.getLevel());
		Resources2.applyResourceGain(0, 151);
		GameHost.frames(10);
		assertEquals(2, Progression.getLevel());
		assertEquals(150, Resources2.getResourceAmount(0));
		assertEquals("the level-up popup is for level 2", 2, MapScreen.getInstance().selectedIndex);

		Resources2.applyResourceGain(1, 25);
		assertEquals(2, Progression.getPopulation());
	}

	/** J25: an achievement completes at its goal, is announced once, and claiming moves it to the next goal. */
	@Test
	public void achievementCompletesAtItsGoal() throws Exception {
		toCity();
		Milestone population = AchievementTracker.getInstance().getSlot(10);
		Resources2.applyResourceGain(1, 4);
		assertFalse(population.canAdvanceStage());
		Resources2.applyResourceGain(1, 1);
		GameHost.frames(10);
		assertTrue(population.canAdvanceStage());
		assertNotNull(GameHost.describe(), GameHost.open(RewardScene.class));

		population.claim(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
		assertEquals(20, population.getTargetCount());
		assertFalse(population.canAdvanceStage());
	}
}
