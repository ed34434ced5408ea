package com.solsatra.android.GAND.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.scene.BonusLaunchScene;
import com.solsatra.android.GAND.scene.TeleportBehavior;
import com.solsatra.android.GAND.scene.WobbleState;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.EventJobsTest;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ItemListScreen;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.MainMenuScreen;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.BonusScene;
import com.solsatra.android.GAND.stage.CollectStage;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.ui.state.IntroAction;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The city's orders (from the first launch), production, crises and roaming bonuses (J13, J14, J18, J21). */
@RunWith(GameRunner.class)
public class CityJobsTest {

	/** Past the tutorial (the save of a returning player), the day's bonus taken. */
	private static void toCity() throws Exception {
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
	 * J14 in the first launch: quest 24, which starts as the tutorial ends, places the orders of the
	 * city's houses, two for its three (/DB table 42). With a service site finished (J8: site 43 paid
	 * with the one good 6 that the tutorial's warehouse upgrade leaves), a tap on a house holding one
	 * opens it (order 1 asks for one good 6), and delivering it (button 8) takes the good and pays 10
	 * XP; the order that follows comes from the finished site's mood (OrderManager's POI path: the
	 * tier-1 site 42's order 2), and delivering it pays the same. The boat that brings a delivery's
	 * citizens has its course marked, and the marker shows while any corner of it is on screen.
	 */
	@Test
	public void housesGetOrdersThatDeliveringPays() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		assertEquals(2, ordered(0).size());

		Unit site = CityManager.getInstance().currentCity.findBuildingById(43);
		EventJobsTest.tapInCity(site);
		GameHost.tapButton(MainMenuScreen.getMainMenuScreen(), 1);
		GameHost.frames(10);
		if (ResultPopup.getInstance().running) {
			GameHost.tapButton(ResultPopup.getInstance(), 5);
			GameHost.frames(10);
		}
		TimerManager.advanceTime(site.computeMask(9) * 1000L);
		GameHost.finishBuilding(site);
		assertEquals(GameHost.describe(), 1, site.getLevel());

		// The player holds two goods 6 (the factory makes them, J13), as a save does.
		Resources2.setResourceAmount(6, 2);
		int xp = Resources2.getResourceAmount(0);
		for (int order : new int[] {1, 2}) {
			ArrayList<BattleScene> houses = ordered(order);
			for (int frame = 0; frame < 600 && (houses.isEmpty() || houses.get(0).controller.awaitingReply); frame++) {
				GameHost.frames(1);
				houses = ordered(order);
			}
			assertTrue("a house holds order " + order + ": " + GameHost.describe(), houses.size() > 0);
			EventJobsTest.tapInCity(houses.get(0));
			assertTrue(GameHost.describe(), ItemListScreen.getInstance().running);
			GameHost.tapButton(ItemListScreen.getInstance(), 8);
			GameHost.frames(30);
			assertEquals(2 - order, Resources2.getResourceAmount(6));
			assertEquals(xp + 10 * order, Resources2.getResourceAmount(0));
		}

		// A delivery's citizens come by boat, whose course the city marks (TouchZone, a square drawn
		// while a corner of it is in view): zoomed in, turned and dragged until its corner at the
		// highest x and y alone is on screen, the marker still shows.
		TouchZone marker = null;
		for (GameEntity entity : CityManager.getInstance().homeCity.annotations) {
			marker = entity instanceof TouchZone ? (TouchZone) entity : marker;
		}
		assertNotNull(marker);
		twoFingers(300, 0);
		twoFingers(300, 0);
		twoFingers(0, -300);
		CameraController camera = CityManager.getInstance().cityView;
		int left = IntroAction.frameWidth - marker.radius, right = IntroAction.frameWidth + marker.radius;
		int top = IntroAction.frameHeight - marker.radius, bottom = IntroAction.frameHeight + marker.radius;
		for (int drag = 0; drag < 20 && !(camera.containsPoint(right, bottom, 0) && !camera.containsPoint(right, top, 0)
				&& !camera.containsPoint(left, top, 0) && !camera.containsPoint(left, bottom, 0)); drag++) {
			float[] corner = camera.project(right, bottom, 0).clone();
			float[] next = camera.project(right, top, 0).clone();
			slowDrag((int) -(corner[0] + next[0]) / 4, (int) (360 - corner[1]) / 2);
		}
		assertTrue(camera.containsPoint(right, bottom, 0) && !camera.containsPoint(right, top, 0));
		assertTrue(marker.visible);
	}

	/** Two fingers about the screen's middle, moved apart by spread pixels each and turned by turn degrees over 30 frames. */
	private static void twoFingers(int spread, int turn) {
		int[] at = new int[4];
		for (int step = 0; step <= 30; step++) {
			double r = 100 + spread * step / 30.0, a = Math.toRadians(turn * step / 30.0);
			at = new int[] {640 - (int) (r * Math.cos(a)), 360 - (int) (r * Math.sin(a)), 640 + (int) (r * Math.cos(a)), 360 + (int) (r * Math.sin(a))};
			GLLib.instance.handleTouch(step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 0, at[0], at[1]);
			GLLib.instance.handleTouch(step == 0 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_MOVE, 1, at[2], at[3]);
			GameHost.frames(1);
		}
		GLLib.instance.handleTouch(MotionEvent.ACTION_POINTER_UP, 1, at[2], at[3]);
		GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, at[0], at[1]);
		GameHost.frames(30);
	}

	/** A finger dragged from the screen's middle by up to 300 pixels each way, 2 a frame (too slow to fling), held, then let go. */
	private static void slowDrag(int dx, int dy) {
		dx = Math.max(-300, Math.min(300, dx));
		dy = Math.max(-300, Math.min(300, dy));
		int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 2 + 1;
		GLLib.instance.handleTouch(MotionEvent.ACTION_DOWN, 0, 640, 360);
		for (int step = 1; step <= steps; step++) {
			GameHost.frames(1);
			GLLib.instance.handleTouch(MotionEvent.ACTION_MOVE, 0, 640 + dx * step / steps, 360 + dy * step / steps);
		}
		GameHost.frames(3);
		GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, 640 + dx, 360 + dy);
		GameHost.frames(10);
	}

	/** The city's houses holding an order, of the given id (0: any). */
	private static ArrayList<BattleScene> ordered(int order) {
		ArrayList<BattleScene> ordered = new ArrayList<BattleScene>();
		for (Unit house : CityManager.getInstance().homeCity.getBuildingsOfType(0)) {
			RewardSlot slot = ((BattleScene) house).controller;
			if (slot != null && (order == 0 || slot.getTier() == order)) {
				ordered.add((BattleScene) house);
			}
		}
		return ordered;
	}

	/**
	 * J13: a tap on the factory shows its five contracts; the first, dragged onto the drop area, takes
	 * its 10 cash and runs a minute in the first production slot; a second slot is bought for 5
	 * diamonds, and the contract dragged again takes its cash into it and runs after the first; once
	 * each minute is up a tap on the factory collects its 5 goods and 5 XP.
	 */
	@Test
	public void factoryContractRunsAndATapCollectsItsGoods() throws Exception {
		toCity();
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
		assertNotNull(factory.contractManager.activeContracts[0]);

		// After the slots comes the buy button (button 1 of the last entry of layout 5).
		LayoutContainer slots = production.getLayout(5);
		GroupNode buy = slots.children.get(slots.children.size() - 1);
		TextItemSprite price = buy.getButton(1);
		GameHost.tap(buy.getX() + price.getX() + price.getHeight() / 2, buy.getY() + price.getY() + price.getHeight2() / 2);
		GameHost.frames(5);
		assertEquals(diamonds - 5, Resources2.getResourceAmount(4));
		assertEquals(2, factory.contractManager.activeContracts.length);

		first = contracts.children.get(0);
		GameHost.drag(first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2, 640, 350);
		GameHost.frames(5);
		assertEquals(cash - 20, Resources2.getResourceAmount(3));
		assertNotNull(factory.contractManager.activeContracts[1]);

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
	 * (CITYDATA type 35), wobbles there and roams on. The chance crises (J18) take turns: crisis row
	 * 1, under which they roam, and the bonus (row 5), which hides them while its own object flies
	 * to a kind-3 building; there the city dragged down shows it, and five taps on it pay the bonus.
	 */
	@Test
	public void roamingBonusObjectsBounceWhenTappedAndRoamOn() throws Exception {
		toCity();
		ArrayList<GameEntity> roaming = CityManager.getInstance().currentCity.getHighlightList(true);
		assertEquals(4, roaming.size());
		TimerActor actor = (TimerActor) roaming.get(0);
		assertTrue(actor.isCharged);
		GameStage crisis = awaitCrisis();
		boolean bonusPaid = crisis instanceof BonusScene;
		if (bonusPaid) {
			playBonus((BonusScene) crisis);
			crisis = awaitCrisis();
		}
		assertTrue(crisis instanceof CollectStage);

		// It roams in from the map's edge: tapped once the camera shows it clear of the screen's edges
		// and below the top bar's buttons (down to y 256), where no other object stands in front of it;
		// tapped again where its wait ran out on the device's clock between the look and the tap, so
		// that it started anew from another spot.
		for (int tries = 0; tries < 3 && !(actor.getZ() < 1200); tries++) {
			int[] at = middleOnScreen(actor);
			for (int frame = 0; frame < 1200 && !(at[0] > 200 && at[0] < 1080 && at[1] > 260 && at[1] < 520 && GameHost.reached(at[0], at[1]) == actor); frame++) {
				GameHost.frames(1);
				at = middleOnScreen(actor);
			}
			GameHost.tap(at[0], at[1]);
		}
		assertTrue("bounces up from 1200: " + actor.getZ(), actor.getZ() < 1200);

		boolean wobbled = false;
		for (int step = 0; step < 20 && !(wobbled && actor.getCurrentState() instanceof TeleportBehavior); step++) {
			TimerManager.advanceTime(20 * 1000L);
			// Its wobble at a spot lasts about a second: looked for at each frame.
			for (int frame = 0; frame < 30; frame++) {
				GameHost.frames(1);
				wobbled |= actor.getCurrentState() instanceof WobbleState;
			}
		}
		assertTrue(wobbled);
		assertTrue(actor.getCurrentState() instanceof TeleportBehavior);

		if (!bonusPaid) {
			// Crisis row 1 won by a tap on its building, the bonus comes next.
			EventJobsTest.tapInCity((Unit) crisis.getExtraElements().get(0));
			playBonus((BonusScene) awaitCrisis());
		}
	}

	/**
	 * Waits for the next chance crisis: it comes after one to two minutes of play in the city (config
	 * entries 34 and 35; a roll that starts none tries again 10 s later), which frames of 33 ms count.
	 */
	static GameStage awaitCrisis() {
		AccidentManager accidents = AccidentManager.getInstance();
		for (int frame = 0; frame < 4500 && !accidents.hasAccident(); frame += 30) {
			GameHost.frames(30);
		}
		assertTrue(accidents.hasAccident());
		return accidents.currentAccident;
	}

	/**
	 * The bonus's object reaches its building and hovers above it, out of the camera's view; the city
	 * is dragged until it shows the object clear of the HUD's buttons, and five taps on it launch it,
	 * which pays the bonus's 10 XP and 20 cash.
	 */
	static void playBonus(BonusScene bonus) {
		TimerActor object = (TimerActor) bonus.getElements().get(0);
		for (int frame = 0; frame < 9000 && !(object.getCurrentState() instanceof BonusLaunchScene); frame += 30) {
			GameHost.frames(30);
		}
		assertTrue(object.getCurrentState() instanceof BonusLaunchScene);
		int xp = Resources2.getResourceAmount(0);
		int cash = Resources2.getResourceAmount(3);
		int[] at = middleOnScreen(object);
		for (int drag = 0; drag < 8 && !clearOfButtons(at); drag++) {
			GameHost.drag(640, 360, 640 + Math.max(-300, Math.min(300, 640 - at[0])), 360 + Math.max(-300, Math.min(300, 360 - at[1])));
			GameHost.frames(30);
			at = middleOnScreen(object);
		}
		for (int tap = 0; tap < 5; tap++) {
			at = middleOnScreen(object);
			GameHost.tap(at[0], at[1]);
		}
		assertEquals(xp + 10, Resources2.getResourceAmount(0));
		assertEquals(cash + 20, Resources2.getResourceAmount(3));
	}

	/** Where the camera shows the middle of an object's model (it spins about its corner). */
	private static int[] middleOnScreen(GameEntity entity) {
		float[] box = new float[6];
		entity.mainLayer.node.getBoneBounds(box, 0);
		float[] middle = new float[4];
		Matrix.multiplyMV(middle, 0, entity.mainLayer.node.getWorldMatrix(), 0,
				new float[] {(box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2, 1}, 0);
		float[] at = GameWorld.getCamera().worldToScreen(middle[0], middle[1], middle[2]);
		return new int[] {(int) at[0], (int) at[1]};
	}

	/** Whether a point stands on the screen under none of the open screens' visible buttons. */
	private static boolean clearOfButtons(int[] at) {
		boolean clear = at[0] > 0 && at[0] < GameHost.WIDTH && at[1] > 0 && at[1] < GameHost.HEIGHT;
		for (GroupNode screen : ScreenManager.getInstance().entities) {
			for (int i = 0; screen.children != null && i < screen.children.length; i++) {
				if (screen.children[i] instanceof TextItemSprite && screen.children[i].isVisible()) {
					TextItemSprite button = (TextItemSprite) screen.children[i];
					int x = (int) (screen.getX() + button.getX());
					int y = (int) (screen.getY() + button.getY());
					clear &= !(at[0] >= x && at[0] < x + button.getHeight() && at[1] >= y && at[1] < y + button.getHeight2());
				}
			}
		}
		return clear;
	}
}
