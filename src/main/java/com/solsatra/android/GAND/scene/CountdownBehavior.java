/*
 * Holds a piece halted for remainingTime milliseconds, telling its path listener when this starts
 * and ends, then returns the piece to its default state. With stopOnEnd, exiting also starts the
 * piece's removal.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.stage.PathListener;

public final class CountdownBehavior extends ActorBehavior {
	/**
	 * Set by the caller; with 100 and 50 ms frames it goes 50, 0, -50 and ends on the third frame,
	 * since 0 does not end it.
	 */
	public int remainingTime;
	public boolean stopOnEnd;

	public CountdownBehavior(MovingPiece e) {
		super(e);
		stopOnEnd = false;
	}

	@Override
	public final void update(int deltaMs) {
		// Base update is not called, so the piece itself is not advanced while counting.
		remainingTime -= deltaMs;
		if (remainingTime < 0) {
			PathListener listener = getActor().slotListener;
			if (listener != null) {
				listener.onPathEnd();
			}
			getActor().frozen = false;
			getActor().changeState(getActor().getDefaultState());
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		getActor().setHalted(true);
		PathListener listener = getActor().slotListener;
		if (listener != null) {
			listener.onPathStart();
		}
	}

	@Override
	public final void onExit() {
		super.onExit();
		getActor().setHalted(false);
		if (stopOnEnd) {
			getActor().startRemoval();
		}
	}
}
