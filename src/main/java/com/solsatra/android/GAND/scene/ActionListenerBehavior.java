/*
 * Action behavior that also serves as the piece's direction chooser, always keeping its current
 * facing. Once the piece reaches the trigger tile, it starts removal and hands over to a plain
 * ActionBehavior that carries the current rotation speed.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.stage.DirectionChooser;

public final class ActionListenerBehavior extends ActionBehavior implements
		DirectionChooser {
	private BoardTile triggerTile;

	public ActionListenerBehavior(MovingPiece piece, BoardTile tile) {
		super(piece);
		triggerTile = tile;
	}

	@Override
	public final void update(int deltaMs) {
		super.update(deltaMs);
		// Checked every frame after the base update, so the piece moves with this state until the
		// open tile for its current piece is the trigger tile.
		if (getActor().scene.tileMap
				.findOpenTile(getActor().currentPiece) == triggerTile) {
			getActor().startRemoval();
			ActionBehavior behavior = new ActionBehavior(getActor());
			behavior.savedSpeed = getActor().rotationSpeed;
			getActor().changeState(behavior);
		}
	}

	@Override
	public final int nextDirection(MovingPiece scene) {
		return getActor().getFacing();
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		// Registered only while this state is active; onExit clears the chooser again.
		getActor().slotChooser = this;
	}

	@Override
	public final void onExit() {
		super.onExit();
		getActor().slotChooser = null;
	}
}
