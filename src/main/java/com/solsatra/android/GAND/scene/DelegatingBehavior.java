/*
 * Forwards press and hold to the host stage's current state, first making this piece the stage's
 * focused element on a press; exit clears the halt without running the base exit.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.MovingPiece;

public final class DelegatingBehavior extends ActorBehavior {
	public DelegatingBehavior(MovingPiece e) {
		super(e);
	}

	@Override
	public final boolean isPressed() {
		getAction().setFocusedElement(owner);
		return getAction().currentState.isPressed();
	}

	@Override
	public final boolean isHeld() {
		return getAction().currentState.isHeld();
	}

	@Override
	public final void onExit() {
		getActor().setHalted(false);
	}
}
