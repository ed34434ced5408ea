package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.PathFollower;
import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.scene.FightState;
import com.solsatra.android.GAND.sns.NotificationJobsTest;
import com.solsatra.android.GAND.ui.state.DrawPathAction;
import com.solsatra.android.GAND.ui.state.SkipAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J19 and J20: the harbour's boat round and the bonus round after it, from the city. */
@RunWith(GameRunner.class)
public class MinigameJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/** Where the camera shows a world point. */
	private static int[] onScreen(float x, float y) {
		float[] at = GameWorld.getCamera().worldToScreen(x, y, 0);
		return new int[] {(int) at[0], (int) at[1]};
	}

	/**
	 * J19: the ready harbour's pop-up starts its round (its start button at the pop-up's point);
	 * the first round's guide boat is dragged to the round's target, then each boat that comes in
	 * gets a path drawn to the target, reaches the harbour and scores. J20: with points the round
	 * closes on the bonus round, whose tiles a tap each turns (its prizes are minutes off the
	 * city's timers); the harbour waits its cooldown, and J28 reminds of its end in the background.
	 */
	@Test
	public void harbourRoundScoresAndItsBonusRoundPays() throws Exception {
		GameHost.start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		SkipPriceActor harbour = CityManager.getInstance().homeCity.playerCharacter;

		EventJobsTest.tapInCity(harbour);
		AdsPopup popup = AdsPopup.getInstance();
		assertTrue(GameHost.describe(), popup.running);
		assertSame(harbour, popup.selectedAd);
		GameHost.frames(20);
		TextItemSprite start = popup.getButton(5);
		GameHost.tap(popup.getX() + start.getX() + start.getHeight() / 2, popup.getY() + start.getY() + start.getHeight2() / 2);

		LevelScreen round = harbour.skipModel;
		BonusScene bonus = BonusScene.getInstance();
		int points = 0;
		HashMap<PathFollower, int[]> passed = new HashMap<PathFollower, int[]>();
		HashSet<PathFollower> sent = new HashSet<PathFollower>();
		for (int step = 0; step < 120 && !bonus.running; step++) {
			GameHost.frames(10);
			if (step == 30) {
				// J40: the round waits in the background and runs on when the game is back.
				assertTrue(round.isActive());
				GameHost.pause();
				GameHost.resume();
				assertTrue(round.isActive());
			}
			points = Math.max(points, round.pointsEarned.getValue());
			int[] target = onScreen(LevelScreen.bonusPoint.x, LevelScreen.bonusPoint.y);
			for (PathFollower boat : new ArrayList<PathFollower>(round.activeBricks)) {
				boolean waiting = boat.getCurrentState() instanceof DrawPathAction || boat.getCurrentState().getClass().getSimpleName().equals("BaseAction");
				int[] at = onScreen(boat.getX(), boat.getY());
				// One boat at a time: two that reach the harbour together collide (no points).
				boolean clear = sent.stream().noneMatch(b -> round.activeBricks.contains(b) && !(b.getCurrentState() instanceof SkipAction));
				if (round.isStarted() && waiting && !sent.contains(boat) && at[0] > 0 && at[0] < GameHost.WIDTH && at[1] > 0 && at[1] < GameHost.HEIGHT) {
					// Else it is drawn back over the water it came by, until the harbour is free.
					int[] to = clear ? target : passed.get(boat);
					if (to != null) {
						GameHost.drag(at[0], at[1], to[0], to[1]);
					}
					if (clear) {
						sent.add(boat);
					}
				}
				passed.put(boat, at);
			}
		}
		assertEquals(2, points);
		assertTrue(GameHost.describe(), bonus.running);

		for (int frame = 0; frame < 400 && bonus.state != 3; frame += 10) {
			GameHost.frames(10);
		}
		assertEquals(3, bonus.state);
		int prizes = bonus.level;
		assertTrue(prizes > 0);
		// Each tile where it shows (its face's frame), taken before a tap turns one.
		ArrayList<int[]> faces = new ArrayList<int[]>();
		for (GroupNode tile : bonus.tilePanel.children) {
			((BonusTile) tile).getChildAsM(1).getRectOnScreen(GeomUtil.tmpInts, (int) tile.position.x, (int) tile.position.y);
			faces.add(new int[] {(GeomUtil.tmpInts[0] + GeomUtil.tmpInts[2]) / 2, (GeomUtil.tmpInts[1] + GeomUtil.tmpInts[3]) / 2});
		}
		for (int i = 0; i < faces.size(); i++) {
			
			GameHost.tap(faces.get(i)[0], faces.get(i)[1]);
			assertTrue(((BonusTile) bonus.tilePanel.children.get(i)).revealed);
		}
		assertEquals(4, bonus.state);
		GameHost.frames(30);
		GameHost.tap(60, GameHost.HEIGHT / 2);
		GameHost.frames(10);
		assertFalse(GameHost.describe(), bonus.running);
		assertTrue(harbour.getCurrentState() instanceof FightState);

		// J28: in the background the player is reminded when the harbour's wait (an hour) is over.
		GameHost.pause();
		String ready = NotificationJobsTest.reminders().stream().filter(r -> r.startsWith("MINIGAME_READY@")).findFirst().orElse("none");
		assertTrue(ready, ready.matches("MINIGAME_READY@3[56]\\d\\d"));

		// After the wait the harbour offers its round again; a round without points ends on its
		// summary, closed by its button 13.
		GameHost.resume();
		TimerManager.advanceTime(3601L * 1000);
		GameHost.frames(10);
		EventJobsTest.tapInCity(harbour);
		assertTrue(GameHost.describe(), popup.running);
		GameHost.frames(20);
		GameHost.tap(popup.getX() + start.getX() + start.getHeight() / 2, popup.getY() + start.getY() + start.getHeight2() / 2);
		FadeScreen summary = FadeScreen.getInstance();
		for (int frame = 0; frame < 1500 && !summary.running; frame += 10) {
			GameHost.frames(10);
		}
		assertTrue(GameHost.describe(), summary.running);
		GameHost.tapButton(summary, 13);
		GameHost.frames(10);
		assertFalse(GameHost.describe(), summary.running);
	}
}
