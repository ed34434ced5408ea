/*
 * Spawns one piece at the start of a fixed eight-point route and steers it along that route
 * through the DirectionChooser callback. onEnter resolves each table point to an open tile, gets
 * the direction list from SpawnManager, and creates the piece facing the first direction with
 * spawning suppressed. The piece then asks nextDirection at each turn. update halts it and
 * switches to idle once it stands on the second-to-last cell.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.stage.DirectionChooser;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.TargetScreen;

import java.util.ArrayList;

public final class RouteTask extends DefaultTask implements DirectionChooser {

	private MovingPiece focusTarget;
	private ArrayList routeCells = new ArrayList();
	private ArrayList routeOrder;
	private int routeCursor = 0;
	private static int[][] routeTable = new int[][] { { 72, 249 }, { 73, 247 }, { 74, 245 }, { 75, 243 }, { 76, 241 }, { 77, 239 }, { 76, 237 }, { 75, 235 } };
	private static ArrayList routePoints = new ArrayList();
	static {
		for (int i = 0; i < routeTable.length; i++) {
			routePoints.add(new Point2(routeTable[i][0], routeTable[i][1]));
		}
	}

	public RouteTask(GameStage eventHandler) {
		super(eventHandler);
	}

	public final void update(int dt) {
		if (this.focusTarget.currentPiece == this.routeCells.get(this.routeCells.size() - 2)) {
			this.focusTarget.setHalted(true);
			this.owner.setState(new IdleStage());
		}
	}

	public final int nextDirection(MovingPiece piece) {
		this.routeCursor++;
		// With eight cells, calls 1 to 7 return routeOrder entries 0 to 6. The eighth call brings
		// the cursor to 8 and returns -1.
		return this.routeCursor >= this.routeCells.size() ? -1 : ((Integer) this.routeOrder.get(this.routeCursor - 1)).intValue();
	}

	public final void onExit() {
		super.onExit();
		((TargetScreen) super.getHost()).playInAnimations();
		if (this.focusTarget.slotChooser == this)
			this.focusTarget.slotChooser = null;
		else
			((TargetScreen) super.getHost()).onBeforeStart();
	}

	public final void onEnter() {
		super.onEnter();
		GameWorld scene = CityManager.getInstance().currentCity;
		TileMap map = scene.tileMap;
		for (int i = 0, count = routePoints.size(); i < count; i++) {
			Point2 pt = (Point2) this.routePoints.get(i);
			BoardTile cell = map.getTile(pt.x, pt.y);
			this.routeCells.add(map.findOpenTile(cell));
		}
		this.routeOrder = SpawnManager.computeDistances(map, this.routeCells, false);
		this.routeCursor = 0;
		BoardTile t = (BoardTile) this.routeCells.get(0);
		int side = ((Integer) this.routeOrder.get(0)).intValue();
		BoardTile.setGlobalMode(side);
		// The flag is raised just for this createPiece call and lowered right after it.
		SpawnManager.suppressSpawn = true;
		SpawnManager.getInstance();
		this.focusTarget = SpawnManager.createPiece(scene, 3, t, side, true);
		SpawnManager.suppressSpawn = false;
		this.owner.addElement(this.focusTarget);
		this.focusTarget.slotChooser = this;
	}
}
