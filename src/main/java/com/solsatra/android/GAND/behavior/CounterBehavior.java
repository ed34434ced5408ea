/*
 * Adds up update time while the TimedRoundMode stage is not paused. When the total reaches the
 * threshold, all items are done and the queue is not empty, it activates and locks a random
 * pending actor and restarts the count. The input checks answer false and isApplicable rejects
 * every tile.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.TimedRoundMode;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.gllib.math.MathUtil;

/**
 * Counter-based event trigger within a skill or state.
 */
public final class CounterBehavior extends BaseBehavior {
	private int elapsed;
	/**
	 * Public, but onEnter resets it to 2300, so a value set before entering is overwritten.
	 */
	public int threshold;

	public CounterBehavior(GameStage host) {
		super(host);
	}

	@Override
	public final boolean isApplicable(BoardTile tile) {
		return false;
	}
	@Override
	public final void update(int delta) {
		TimedRoundMode stage = (TimedRoundMode) this.owner;
		if (!stage.paused) {
			this.elapsed += delta;
			if (this.elapsed >= this.threshold) {
				if (TimedRoundMode.areAllItemsDone()
						&& stage.getQueueSize() > 0) {
					int i = BaseSkill.getPendingActors().size();
					SelectionMarker positioner = (SelectionMarker) BaseSkill.getPendingActors()
							.get(MathUtil.randomIntInRange(0, i));
					positioner.isActive = true;
					positioner.isLocked = true;

					this.elapsed = 0;
				} else {
					// Sets the count 400 below the threshold, so the check repeats after 400 more
					// units of delta: with 2300 the count restarts from 1900.
					this.elapsed = this.threshold - 400;
				}
			}
		}
	}

	//no-op
	@Override
	public final void draw() {
	}

	//no-op
	@Override
	public final boolean isPressed() {
		return false;
	}

	//no-op
	@Override
	public final boolean isReleased() {
		return false;
	}

	//no-op
	@Override
	public final boolean isHeld() {
		return false;
	}

	@Override
	public final void onEnter() {
		this.elapsed = 0;
		this.threshold = 2300;
	}

	//no-op
	@Override
	public final void onExit() {
	}
}
