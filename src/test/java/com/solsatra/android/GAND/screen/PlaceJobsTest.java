package com.solsatra.android.GAND.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.MotionEvent;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GameClock;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

/**
 * Placing a building from the catalogue (J7), building it (J8), finding it and the factory's running
 * contract (J13) again on the next start (J5) and edit mode (J9), as a player past the tutorial does. The first test leaves the app's data in target/, and the second
 * starts a new sandbox (as a relaunch is a new process) on it.
 */
@RunWith(GameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaceJobsTest {
	private static final Path SAVED = new File("target/place-jobs-data").toPath();

	@After
	public void stop() {
		GameHost.stop();
	}

	/** The same device on each start: the save's name comes from the device's id. */
	private static void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0f1c2b3d4e6f");
		GameHost.start();
	}

	/**
	 * Copies the app's files (its data dir) in or out, and with them the device's clock, which never goes back: the
	 * host's shift of the game's clock (GameClock's offset, which `later`, -Dplay.later and the tests move) is kept in
	 * the file host-clock and taken back by the next start, so it begins where the last run's clock ended.
	 */
	public static void copy(Path from, Path to) throws IOException {
		Path clock = from.resolve("host-clock");
		if (Files.exists(clock)) {
			GameClock.timeOffset = Math.max(GameClock.timeOffset, Long.parseLong(Files.readString(clock)));
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.writeString(to.resolve("host-clock"), Long.toString(GameClock.timeOffset));
	}

	/** The app's files on this device: its data dir (the save, the record store, the preferences). */
	public static Path dataDir() {
		return RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
	}

	/**
	 * J7: a card dragged up out of the catalogue becomes the pending building with the confirm bar
	 * (ListenerScreen) over it; confirming puts it in the city as a construction site, paid once.
	 * Going to the background saves it with its land zone.
	 */
	@Test
	public void a_aCardDraggedIntoTheCityIsPlacedPaidOnceBuiltAndSaved() throws Exception {
		start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		int cash = Resources2.getResourceAmount(3);

		// The second card (item 6, the house) stands at x 200..400, y 440..680.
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
		assertTrue("in its land zone", city.tileMap.getTile(10, 1).level.entities.contains(building));

		// J8: a tap on the site opens the construction dialog; its button 2 pays diamonds to speed
		// the build up, and the next tap on the site finishes it.
		int diamonds = Resources2.getResourceAmount(4);
		tapSite(building);
		DialogScreen dialog = DialogScreen.getInstance();
		assertTrue(GameHost.describe(), dialog.running);
		TextItemSprite speedUp = dialog.getButton(2);
		GameHost.tap(dialog.getX() + speedUp.getX() + speedUp.getHeight() / 2, dialog.getY() + speedUp.getY() + speedUp.getHeight2() / 2);
		GameHost.frames(20);
		assertTrue(Resources2.getResourceAmount(4) < diamonds);
		tapSite(building);
		assertTrue("built", !building.isUnderConstruction());

		// J8: service site 43 paid from its menu (the save past the tutorial holds one good 6) is saved
		// under construction.
		Resources2.setResourceAmount(6, 1);
		EventJobsTest.tapInCity(city.findBuildingById(43));
		GameHost.tapButton(MainMenuScreen.getMainMenuScreen(), 1);
		GameHost.frames(10);
		if (ResultPopup.getInstance().running) {
			GameHost.tapButton(ResultPopup.getInstance(), 5);
			GameHost.frames(10);
		}
		assertEquals(cash - 200, Resources2.getResourceAmount(3));

		// J13: a contract dragged from the factory's screen onto its drop area runs as the city is saved (its
		// longest, five minutes, which the device's clock does not end before the next start, however slow).
		Unit factory = city.findBuildingsById(41).get(0);
		EventJobsTest.tapInCity(factory);
		GroupNode contract = ProductionScreen.getInstance().getLayout(2).children.get(4);
		GameHost.drag(contract.getX() + contract.getWidth() / 2, contract.getY() + contract.getHeight() / 2, 640, 350);
		GameHost.frames(5);
		assertNotNull(factory.contractManager.activeContracts[0]);

		GameHost.pause();
		copy(dataDir(), SAVED);
	}

	/** Taps the middle of a building's footprint where the camera shows it. */
	private static void tapSite(Unit building) {
		float[] at = GameWorld.getCamera().worldToScreen((building.corners[0].x + building.corners[2].x) / 2f,
				(building.corners[0].y + building.corners[2].y) / 2f, building.getZ());
		GameHost.tap((int) at[0], (int) at[1]);
		GameHost.frames(20);
	}

	/** J5: a second start on the saved data fades into the saved city, not the intro, as it was left. */
	@Test
	public void b_aSecondStartShowsTheSavedCity() throws Exception {
		assertTrue("the first test saved the data", Files.isDirectory(SAVED));
		copy(SAVED, dataDir());
		start();
		for (int i = 0; i < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); i++) {
			assertTrue("no intro", !(StateManager.getInstance().currentState instanceof LevelState));
			GameHost.frames(1);
		}
		GameHost.frames(30);
		GameWorld city = CityManager.getInstance().currentCity;
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		assertEquals("the house's and the site's 100 and the contract's 50 paid", 750, Resources2.getResourceAmount(3));
		Unit site = city.findBuildingById(43);
		assertTrue(GameHost.describe(), site.getCurrentState() instanceof TimedScene);
		// The starting city's thirteen (CITYDATA: eight buildings, five services) and the placed house.
		assertEquals(14, city.buildings.size());
		Unit house = (Unit) city.tileMap.getTile(10, 1).link;
		assertEquals(6, house.entityId);
		assertTrue("built", !house.isUnderConstruction());
		for (GameEntity building : city.buildings) {
			assertTrue("a model for " + building.entityId, building.mainLayer != NodeRenderer.instance);
			assertNotNull("a hit area for " + building.entityId, building.getMainComponent());
		}

		// J13: the day's newspaper closed (button 3), a tap on the factory opens its contracts, and the
		// one running at the save is back in its slot; once its five minutes are up, a tap collects its 25 goods.
		GameHost.tapButton(CityNewsMenu.getInstance(), 3);
		GameHost.frames(10);
		Unit factory = city.findBuildingsById(41).get(0);
		EventJobsTest.tapInCity(factory);
		assertEquals(GameHost.describe(), 5, ProductionScreen.getInstance().getLayout(2).children.size());
		assertNotNull(factory.contractManager.activeContracts[0]);
		int goods = Resources2.getResourceAmount(6);
		TimerManager.advanceTime(301 * 1000L);
		GameHost.frames(5);
		GameHost.tap(1200, 650);
		GameHost.frames(20);
		EventJobsTest.tapInCity(factory);
		assertEquals(goods + 25, Resources2.getResourceAmount(6));
		GameHost.finishBuilding(site);
		assertEquals("its construction reward, once", 800, Resources2.getResourceAmount(3));
	}

	/**
	 * J9: a long press on a building picks it up (SpriteActorScene) into edit mode
	 * (BoardPlacementScreen), where a drag moves it, tab 5 paints and erases roads, a tap in tab 6
	 * picks up another building, which is stashed to the tray and put back by a drag of its tray slot up
	 * into the city, then stashed again and put back by button 14; each time it takes a tap again,
	 * and, moved, is confirmed by button 4 on its new tiles, where a house from the catalogue
	 * dropped on it is pushed aside. The
	 * catalogue's edit card (tab 16, item 65) opens edit mode too, which stays open over the paused
	 * city; its tab 5 switches to roads.
	 */
	@Test
	public void c_theEditCardOpensEditModeWhichStaysUntilConfirmed() throws Exception {
		start();
		assertTrue(EventJobsTest.toCityPastTutorial());
		GameHost.tapButton(DailyBonusPanel.obtain(), 6);
		GameHost.frames(10);
		GameWorld city = CityManager.getInstance().currentCity;
		BoardPlacementScreen edit = BoardPlacementScreen.getInstance();
		Unit house = (Unit) city.tileMap.getTile(11, 11).link;
		float[] at = GameWorld.getCamera().worldToScreen(house.getX(), house.getY(), house.getZ());
		GLLib.instance.handleTouch(MotionEvent.ACTION_DOWN, 0, (int) at[0], (int) at[1]);
		GameHost.frames(1);
		GLLib.instance.handleTouch(MotionEvent.ACTION_MOVE, 0, (int) at[0] + 2, (int) at[1]);
		for (int i = 0; i < 200 && city.pendingBuilding == null; i++) {
			GameHost.frames(1);
		}
		// Let go away from it, so the release is no tap (which would put it down).
		GLLib.instance.handleTouch(MotionEvent.ACTION_MOVE, 0, (int) at[0] + 100, (int) at[1] + 60);
		GameHost.frames(3);
		GLLib.instance.handleTouch(MotionEvent.ACTION_UP, 0, (int) at[0] + 100, (int) at[1] + 60);
		GameHost.frames(10);
		assertEquals(house, city.pendingBuilding);
		assertTrue(GameHost.describe(), edit.running && city.paused);
		at = GameWorld.getCamera().worldToScreen(house.getX(), house.getY(), house.getZ());
		GameHost.drag((int) at[0], (int) at[1], (int) at[0] + 200, (int) at[1] + 40);
		GameHost.frames(10);
		assertEquals(15, house.getTileX());

		// Tab 5: roads (the house is put down where it was moved). A drag from the road's end (15, 8)
		// paints the road beside it (16, 6) and the next (17, 4), marked until button 7 keeps them;
		// button 10 erases: a drag over them marks them, and button 7 takes them off.
		GameHost.tapButton(edit, 5);
		GameHost.frames(10);
		BoardController roads = city.getTerrain();
		BoardTile end = city.tileMap.getTile(15, 8);
		BoardTile road = city.tileMap.getTile(16, 6);
		BoardTile next = city.tileMap.getTile(17, 4);
		dragOver(end, next);
		assertTrue(roads.toRemove.contains(road));
		GameHost.tapButton(edit, 7);
		GameHost.frames(10);
		assertTrue(roads.activeGems.contains(road) && roads.toRemove.isEmpty());
		GameHost.tapButton(edit, 10);
		GameHost.frames(10);
		dragOver(road, next);
		GameHost.tapButton(edit, 7);
		GameHost.frames(10);
		assertTrue(!roads.activeGems.contains(road) && roads.activeGems.contains(end));

		// Tab 6: a tap on the other house picks it up.
		GameHost.tapButton(edit, 6);
		GameHost.frames(10);
		Unit other = (Unit) city.tileMap.getTile(7, 11).link;
		EventJobsTest.tapInCity(other);
		assertEquals(other, city.pendingBuilding);

		// Dragged onto the tray's drop zone (its middle point, 10 px apart), it is stashed; its tray
		// slot (where show lists it, 340 460) dragged up out of the city's top edge puts it at the
		// pointer, where the confirm bar's button 0 puts it down on its tiles and in their land zone.
		ArrayList<int[]> zone = new ArrayList<>();
		for (int point = 0; point < 128 * 72; point++) {
			if (edit.isPointInDropZone(point % 128 * 10, point / 128 * 10)) {
				zone.add(new int[] {point % 128 * 10, point / 128 * 10});
			}
		}
		at = GameWorld.getCamera().worldToScreen(other.getX(), other.getY(), other.getZ());
		GameHost.drag((int) at[0], (int) at[1], zone.get(zone.size() / 2)[0], zone.get(zone.size() / 2)[1]);
		GameHost.frames(10);
		assertTrue(other.stashed && city.pendingBuilding == null && !city.buildings.contains(other));
		GameHost.drag(340, 460, 340, 0);
		GameHost.frames(10);
		assertEquals(other, city.pendingBuilding);
		GameHost.tapButton(ListenerScreen.getInstance(), 0);
		GameHost.frames(10);
		BoardTile placed = city.tileMap.getTile(other.getTileX(), other.getTileY());
		assertTrue(!other.stashed && city.pendingBuilding == null && city.buildings.contains(other));
		assertTrue(placed.link == other && placed.level.entities.contains(other));
		// It takes a tap again: picked up, stashed again; button 14 puts the stashed buildings back
		// where they stood.
		EventJobsTest.tapInCity(other);
		assertEquals(other, city.pendingBuilding);
		at = GameWorld.getCamera().worldToScreen(other.getX(), other.getY(), other.getZ());
		GameHost.drag((int) at[0], (int) at[1], zone.get(zone.size() / 2)[0], zone.get(zone.size() / 2)[1]);
		GameHost.frames(10);
		assertTrue(other.stashed && !city.buildings.contains(other));
		GameHost.tapButton(edit, 14);
		GameHost.frames(10);
		assertTrue(!other.stashed && city.buildings.contains(other));
		assertEquals(other, placed.link);
		// Put back, it takes a tap again: picked up and moved, button 4 confirms it on its new tiles
		// and in their land zone.
		EventJobsTest.tapInCity(other);
		assertEquals(other, city.pendingBuilding);
		at = GameWorld.getCamera().worldToScreen(placed.coords[2], placed.coords[3], placed.coords[5]);
		GameHost.drag((int) at[0], (int) at[1], (int) at[0] + 200, (int) at[1] + 40);
		GameHost.frames(10);
		GameHost.tapButton(edit, 4);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), !edit.running && !city.paused);
		BoardTile moved = city.tileMap.getTile(other.getTileX(), other.getTileY());
		assertTrue(moved != placed && moved.link == other && placed.link == null);
		assertTrue(moved.level.entities.contains(other) && (moved.level == placed.level || !placed.level.entities.contains(other)));
		// A house card from the catalogue, dragged on towards the moved house's tile (the pointer led on
		// by the tiles it is off), is pushed aside onto free tiles; confirmed, it stands there.
		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		float[] pointer = {300, 200};
		GameHost.drag(300, 500, (int) pointer[0], (int) pointer[1]);
		GameHost.frames(10);
		Unit dropped = city.pendingBuilding;
		for (int i = 0; i < 3 && (dropped.getTileX() != other.getTileX() || dropped.getTileY() != other.getTileY()); i++) {
			at = GameWorld.getCamera().worldToScreen(dropped.getX(), dropped.getY(), dropped.getZ()).clone();
			GameWorld.setCursorFromTile(dropped.getTileX(), dropped.getTileY(), false);
			float[] from = GameWorld.getCamera().worldToScreen(GameWorld.pixelX, GameWorld.pixelY, dropped.getZ()).clone();
			GameWorld.setCursorFromTile(other.getTileX(), other.getTileY(), false);
			float[] to = GameWorld.getCamera().worldToScreen(GameWorld.pixelX, GameWorld.pixelY, dropped.getZ());
			pointer = new float[] {pointer[0] + to[0] - from[0], pointer[1] + to[1] - from[1]};
			GameHost.drag((int) at[0], (int) at[1], (int) pointer[0], (int) pointer[1]);
			GameHost.frames(10);
		}
		assertEquals(0, dropped.getPlacementState());
		assertTrue(Collections.disjoint(Arrays.asList(dropped.getTiles()), Arrays.asList(other.getTiles())));
		GameHost.tapButton(ListenerScreen.getInstance(), 0);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), city.buildings.contains(dropped));

		GameHost.tapButton(MainMenu.getInstance(), 1);
		GameHost.frames(10);
		OfflineStoreScreen store = OfflineStoreScreen.getInstance();
		GameHost.tapButton(store, 16);
		for (int frame = 0; frame < 100 && store.getItemList().getChild(0) == null; frame++) {
			GameHost.frames(1);
		}
		assertEquals(65, ((MissionSlot) store.getItemList().getChild(0)).mission.tickCount);

		// The first card stands at x 0..200, y 440..680.
		GameHost.tap(100, 560);
		GameHost.frames(30);
		assertTrue(GameHost.describe(), edit.running);
		assertTrue(city.paused);

		GameHost.tapButton(edit, 5);
		GameHost.frames(10);
		assertEquals("road mode", 1, city.placementMode);
		GameHost.tapButton(edit, 4);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), !edit.running);
		assertTrue(!city.paused);
	}

	/** Drags from one tile to another where the camera shows them, once the camera has settled. */
	private static void dragOver(BoardTile from, BoardTile to) {
		float[] at = {-1, -1};
		for (int frame = 0; frame < 200; frame++) {
			float[] now = GameWorld.getCamera().worldToScreen(from.coords[2], from.coords[3], from.coords[5]).clone();
			if (now[0] == at[0] && now[1] == at[1]) {
				break;
			}
			at = now;
			GameHost.frames(1);
		}
		float[] end = GameWorld.getCamera().worldToScreen(to.coords[2], to.coords[3], to.coords[5]);
		GameHost.drag((int) at[0], (int) at[1], (int) end[0], (int) end[1]);
		GameHost.frames(10);
	}

	/**
	 * J10: quest 38 (opening land) starts once the quests after the tutorial (24, then 25) are claimed; then a
	 * tap on the locked neighbouring zone (TILEMAPS zone 2, the rows y 24..31) turns the camera to it and opens
	 * its sign (ItemSlotScreen) with its price; button 3 pays it and opens the zone, which quest 38 counts; its
	 * claim pays 100 cash.
	 */
	@Test
	public void d_aLockedZoneShowsItsPriceAndPayingOpensIt() throws Exception {
		start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		Quest land = QuestManager.getInstance().getQuestById(38);
		assertFalse(land.isStarted());
		GameHost.claimWarehouseQuest();
		// Quest 25, which follows 24, opens the choice of three services: one is taken and claimed.
		SelectorScene selector = SelectorScene.getInstance();
		for (int i = 0; i < 300 && !selector.running; i++) {
			GameHost.frames(1);
		}
		GameHost.tapButton(selector, 5);
		GameHost.frames(10);
		GameHost.claimQuest();
		assertTrue(GameHost.describe(), QuestManager.getInstance().getQuestById(25).isCompleted());
		assertTrue(GameHost.describe(), land.isStarted());
		GameWorld city = CityManager.getInstance().currentCity;
		BoardScreen zone = city.tileMap.getTile(16, 24).owner;
		assertEquals(3, zone.entityId);
		// The first point of the screen, row by row, that the city resolves to one of the zone's tiles.
		int x = 0;
		int y = 0;
		BoardTile tile;
		for (int at = 0; at < 72 * 128 && ((tile = GameWorld.findTileAt(x = at % 128 * 10, y = at / 128 * 10)) == null || tile.owner != zone); at++) {
		}
		GameHost.tap(x, y);
		GameHost.frames(40);
		ItemSlotScreen sign = ItemSlotScreen.getInstance();
		assertTrue(GameHost.describe(), sign.running);
		assertEquals("one price", 1, sign.getLayout(4).getChildren().size());
		assertEquals(zone, sign.getTarget());
		int cash = Resources2.getResourceAmount(3);
		GameHost.tapButton(sign, 3);
		GameHost.frames(20);
		assertEquals(cash - 500, Resources2.getResourceAmount(3));
		assertTrue("open", zone.isBusy());
		assertTrue(!sign.running);
		assertTrue(GameHost.describe(), land.allObjectivesDone());
		cash = Resources2.getResourceAmount(3);
		GameHost.claimQuest();
		assertTrue(GameHost.describe(), land.isCompleted());
		assertEquals(cash + 100, Resources2.getResourceAmount(3));
	}
}
