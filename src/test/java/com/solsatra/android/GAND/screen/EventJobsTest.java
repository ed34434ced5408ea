package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J26 (daily bonus) and J27 (city newspaper), as a player who is past the tutorial meets them. */
@RunWith(GameRunner.class)
public class EventJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * To the city as a player past the tutorial: once the quests are loaded, the intro quest 24 and
	 * quest 30 stand completed, as such a player's save holds them.
	 */
	public static boolean toCityPastTutorial() {
		for (int frame = 0; frame < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); frame++) {
			QuestManager quests = QuestManager.getInstance();
			if (quests != null && quests.getQuestById(24) != null) {
				quests.getQuestById(24).completed = true;
				quests.getQuestById(30).completed = true;
			}
			ShopMenuScreen notice = GameHost.open(ShopMenuScreen.class);
			if (notice != null && notice.running) {
				GameHost.tapButton(notice, 13);
			} else if (frame % 20 == 0 && StateManager.getInstance().currentState instanceof LevelState) {
				GameHost.tap(GameHost.INTRO_X, GameHost.INTRO_Y);
			}
			GameHost.frames(1);
		}
		GameHost.frames(30);
		return StateManager.getInstance().currentState instanceof GameScreen;
	}

	/** Taps a city object where the camera shows it. */
	public static void tapInCity(GameEntity entity) throws ReflectiveOperationException {
		float[] at = GameWorld.getCamera().worldToScreen(entity.getX(), entity.getY(), entity.getZ());
		int x = (int) at[0];
		int y = (int) at[1];
		// An object roaming past in front of it would take the tap: it is let pass first.
		for (int frame = 0; frame < 300; frame++) {
			GameEntity reached = GameHost.reached(x, y);
			if (reached == entity || !(reached instanceof Wanderer)) {
				break;
			}
			GameHost.frames(1);
		}
		GameHost.tap(x, y);
		GameHost.frames(20);
	}

	/** J26: the daily bonus panel greets the returning player; closing it grants the day's reward. */
	@Test
	public void dailyBonusGreetsTheReturningPlayerAndGrantsTheDay() throws Exception {
		GameHost.start();
		assertTrue(toCityPastTutorial());
		assertTrue(GameHost.describe(), DailyBonusPanel.obtain().running);
		DropTable day = BonusDayPanel.loadDayReward(DailyReward.getClaimCount());
		int kind = day.kind.getValue();
		int count = day.count.getValue();
		int before = Resources2.getResourceAmount(kind);

		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);

		assertFalse(DailyBonusPanel.obtain().running);
		assertEquals(1, DailyReward.getClaimCount());
		assertEquals(before + count, Resources2.getResourceAmount(kind));
	}

	/** The next claim opens a full day after the last one, not before. */
	@Test
	public void nextDailyBonusWaitsADay() throws Exception {
		GameHost.start();
		assertTrue(toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);

		TimerManager.advanceTime(23L * 3600 * 1000);
		assertFalse(DailyReward.isClaimAvailable());
		TimerManager.advanceTime(3600L * 1000 + 1000);
		assertTrue(DailyReward.isClaimAvailable());
	}

	/**
	 * J27: tapping the stadium opens the city newspaper; its button 3 closes it. The first tap takes
	 * the stadium's claim card, so the next is taken by its tile, where the newspaper opens again.
	 */
	@Test
	public void tappingTheStadiumOpensTheNewspaper() throws Exception {
		GameHost.start();
		assertTrue(toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		DailyReward stadium = CityManager.getInstance().homeCity.secondaryBuilding;

		tapInCity(stadium);

		assertTrue(GameHost.describe(), CityNewsMenu.getInstance().running);
		GameHost.tapButton(CityNewsMenu.getInstance(), 3);
		GameHost.frames(10);
		assertFalse(CityNewsMenu.getInstance().running);

		float[] tile = GameWorld.getCamera().worldToScreen((stadium.corners[0].x + stadium.corners[2].x) / 2f,
				(stadium.corners[0].y + stadium.corners[2].y) / 2f, stadium.getZ());
		GameHost.tap((int) tile[0], (int) tile[1]);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), CityNewsMenu.getInstance().running);
	}

	/** During the tutorial the stadium keeps its newspaper shut. */
	@Test
	public void stadiumStaysShutDuringTheTutorial() throws Exception {
		GameHost.start();
		assertTrue(GameHost.toCity());
		GameHost.frames(30);

		tapInCity(CityManager.getInstance().homeCity.secondaryBuilding);

		assertFalse(GameHost.describe(), CityNewsMenu.getInstance().running);
	}
}
