package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;

/**
 * Conditional move action — the unit is only moved when the stage has
 * started; it always starts rotating once a target is found.
 * Extends {@link MoveToTargetAction}.
 */
public final class ConditionalMoveAction extends MoveToTargetAction {

	public ConditionalMoveAction(SelectionMarker piece) {
		super(piece);
	}

	/**
	 * Try to move only if the stage has started.
	 */
	@Override
	protected final void tryMoveTo(BoardTile target) {
		MovingPiece actualUnit = this.unit;
		Unit targetPiece = getGame().resolveSlot(actualUnit, target);
		if (targetPiece != null) {
			// Before start, the sprite and rotation are still applied, but the unit is not moved
			// and no target is locked.
			if (getGame().isStarted()) {
				getGame().onTurnEnd(actualUnit, targetPiece);
				renderer.reset();
				resumeMovement();
				lockTarget(targetPiece);
			}
			MovingPiece.getSprite().animation = actualUnit;
			actualUnit.startRotation(150.0F, 2000);
		}
	}

	/** Only extend the path while the unit is not frozen. */
	@Override
	protected final boolean canExtendPath() {
		// A frozen unit cannot extend its path.
		return !this.unit.frozen;
	}

	/** Returns whether the tile passes the base check and, on exit, the horizontal/vertical check. */
	@Override
	protected final boolean isAllowedTile(BoardTile target) {
		TileMap board = unit.scene.tileMap;
		// The base check always runs, even when the result is decided by the exit test.
		boolean baseCheck = super.isAllowedTile(target);

		// When exit is requested the tile must also be horizontal or vertical.
		if (!getGame().exitRequested) {
			return baseCheck;
		}

		boolean isStraight;
		isStraight = target.isHorizontalKind(board) || target.isVerticalKind(board);
		// Both values are already computed, so on exit only straight tiles that pass the base
		// check are allowed.
		return baseCheck & isStraight;
	}
}
