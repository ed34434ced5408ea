package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;

/**
 * Move-to-target action — when the stage finds a target for the unit on a
 * tile, the unit is moved there and starts rotating. Extends {@link PathPlanner}.
 */
public class MoveToTargetAction extends PathPlanner {

	public MoveToTargetAction(SelectionMarker selection) {
		super(selection);
	}

	/** Push a waypoint. Then try to move to it. */
	@Override
	public final void pushPath(BoardTile target) {
		super.pushPath(target);
		// Every pushed waypoint triggers a move attempt.
		tryMoveTo(target);
	}

	/** Try to move the unit to the target piece. */
	protected void tryMoveTo(BoardTile target) {
		MovingPiece actualUnit = this.unit;
		Unit targetPiece = getGame().resolveSlot(actualUnit, target);
		// When no piece is found, nothing changes.
		if (targetPiece != null) {
			getGame().onTurnEnd(actualUnit, targetPiece);
			renderer.reset();
			resumeMovement();
			lockTarget(targetPiece);
			MovingPiece.getSprite().animation = actualUnit;
			actualUnit.startRotation(150.0F, 2000);
		}
	}

	/**
	 * Update the visual state. After updating, try to move to the unit's current tile.
	 */
	@Override
	public final void updateView() {
		super.updateView();
		// The unit's piece is looked up again on each view update, and a move is tried to the open
		// tile found for it.
		BoardTile occupiedTile = unit.scene.tileMap.findOpenTile(unit.currentPiece);
		tryMoveTo(occupiedTile);
	}
}
