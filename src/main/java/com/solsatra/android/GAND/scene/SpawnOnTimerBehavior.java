/*
 * Every 400 ms while the stage is not paused and the marker is active, tries to spawn a new
 * selection marker from the stage queue on the tile two steps behind the marker's facing. On
 * success the new marker is placed and started, added to the stage with a hint when the old marker
 * was locked, and the old marker is deactivated and unlocked. Otherwise the timer restarts from 0.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.stage.GameStage;

public final class SpawnOnTimerBehavior extends ActionBehavior {
	/**
	 * Not reset after a spawn; it stays at 400 or more, but the old marker is inactive, so nothing
	 * more happens unless it is reactivated.
	 */
	private int elapsedMs;
	private SelectionMarker selectionMarker;
	
	public SpawnOnTimerBehavior(SelectionMarker selectionMarker) {
		super(selectionMarker);
		this.selectionMarker = selectionMarker;
	}
	
	@Override
	public final void update(int deltaMs) {
		super.update(deltaMs);
		if (!getAction().paused && selectionMarker.isActive) {
			elapsedMs += deltaMs;
			if (elapsedMs >= 400) {
				boolean focused = selectionMarker.isLocked;
				BoardTile nextTile = null;
				// Only marker state 0 looks for a tile; any other state counts as a failed try.
				if (selectionMarker.state == 0) {
					// the tile two steps behind the marker
					TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
					BoardTile currentTile = selectionMarker.currentPiece;
					int oldFacing = TileMap.opposite(selectionMarker.getFacing());
					currentTile = tileMap.getDirectionalTile(currentTile,
							oldFacing);
					currentTile = tileMap.getDirectionalTile(currentTile,
							oldFacing);

					// The tile must be enabled, not empty, without flag 4, not blocked or captured
					// and not special.
					if (currentTile.isEnabled() && !currentTile.isEmpty()
							&& !currentTile.hasFlag(4)
							&& !currentTile.isBlockedOrCaptured()
							&& !tileMap.isSpecialTile(currentTile)) {
						nextTile = currentTile;
					}
				}
				boolean spawned;
				if (nextTile == null) {
					spawned = false;
				} else {
					// The queued entity is cast to the SelectionMarker of the actions package, a
					// different type from the marker this behavior drives.
					com.solsatra.android.GAND.actions.SelectionMarker newMarker = (com.solsatra.android.GAND.actions.SelectionMarker) selectionMarker.getHost().pollQueue();
					CityManager.getInstance().currentCity.addEntity(newMarker);
					newMarker.setTile(nextTile);
					newMarker.startSelection(focused);
					if (focused) {
						GameStage stage = getAction();
						stage.addElement(newMarker);
						stage.showHint();
					}
					selectionMarker.isActive = false;
					selectionMarker.isLocked = false;
					spawned = true;
				}
				if (!spawned) {
					elapsedMs = 0;
				}
			}
		}
	}
}
