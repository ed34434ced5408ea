package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The home city's road network and the cars on it, as the game builds them on its way to the city:
 * the roads are walked from the map's entry piece, cars are put only on roads so reached, and they
 * drive along them.
 */
@RunWith(GameRunner.class)
public class SpawnTrafficTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/** The road piece a car stands on (the first tile of its tile group), or null off the roads. */
	private static BoardTile roadUnder(GameWorld city, MovingPiece car) {
		BoardTile lead = city.tileMap.findOpenTile(car.getCurrentPiece());
		return city.getTerrain().activeGems.contains(lead) ? lead : null;
	}

	private static List<MovingPiece> cars(GameWorld city) {
		List<MovingPiece> cars = new ArrayList<MovingPiece>();
		for (Object job : city.jobs) {
			cars.add((MovingPiece) job);
		}
		return cars;
	}

	/**
	 * The ships PathRouter sends round the city sail (on the city's ticks, at their table speed);
	 * cars stand on the road line reached from its entry piece and drive along it; once a piece of
	 * the line is taken out (as the road tool's delete does), the roads beyond it are no longer
	 * connected, and the cars the city gets on leaving the editor keep to the part still reached.
	 */
	@Test
	public void shipsSailAndCarsDriveOnlyOnRoadsConnectedToTheEntry() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.toCity());
		GameWorld city = CityManager.getInstance().homeCity;
		BoardController roads = city.getTerrain();
		assertFalse(roads.activeGems.isEmpty());
		assertTrue(roads.connected.containsAll(roads.activeGems));

		List<ParticleEmitter> ships = new ArrayList<ParticleEmitter>(PathRouter.getInstance().emitters);
		float[][] shipsAt = new float[ships.size()][];
		for (int i = 0; i < ships.size(); i++) {
			shipsAt[i] = new float[] {ships.get(i).getX(), ships.get(i).getY()};
		}
		List<MovingPiece> cars = cars(city);
		assertFalse("no cars on the roads", cars.isEmpty());
		float[][] start = new float[cars.size()][];
		for (int i = 0; i < cars.size(); i++) {
			start[i] = new float[] {cars.get(i).getX(), cars.get(i).getY()};
		}
		for (int round = 0; round < 4; round++) {
			GameHost.frames(30);
			for (MovingPiece car : cars) {
				assertTrue(car.getCurrentPiece() + " is off the roads", roadUnder(city, car) != null);
			}
		}
		for (int i = 0; i < cars.size(); i++) {
			float moved = Math.abs(cars.get(i).getX() - start[i][0]) + Math.abs(cars.get(i).getY() - start[i][1]);
			assertTrue("car " + i + " did not move", moved > 50);
		}
		float sailed = 0;
		for (int i = 0; i < ships.size(); i++) {
			sailed = Math.max(sailed, Math.abs(ships.get(i).getX() - shipsAt[i][0]) + Math.abs(ships.get(i).getY() - shipsAt[i][1]));
		}
		assertTrue("no ship sails round the city", sailed > 50);

		// The line runs down the map from its entry piece at the top; cut it near its far end.
		BoardTile cut = roads.activeGems.get(roads.activeGems.size() * 2 / 3);
		BoardController.setBoardMode(1);
		roads.toRemove.add(cut);
		roads.clearMarked();
		BoardController.setBoardMode(0);
		city.updateRoadConnections();

		assertFalse(roads.connected.contains(cut));
		for (BoardTile road : roads.activeGems) {
			assertTrue(road + " " + roads.roads, roads.roads.contains(road) == road.coords[1] < cut.coords[1]);
		}
		SpawnManager.getInstance().refresh(city);
		cars = cars(city);
		assertFalse("no cars on the roads", cars.isEmpty());
		for (int round = 0; round < 4; round++) {
			for (MovingPiece car : cars) {
				assertTrue(car.getCurrentPiece() + " is not on a connected road", roads.roads.contains(roadUnder(city, car)));
			}
			GameHost.frames(30);
		}
	}
}
