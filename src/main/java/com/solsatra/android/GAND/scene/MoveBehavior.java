/*
 * Ramps the piece's rotation speed by rotationStep per millisecond until it reaches targetAngle,
 * then clamps it there and returns to the default state.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.MovingPiece;

public final class MoveBehavior extends ActorBehavior {
	public MoveBehavior(MovingPiece e) {
		super(e);
	}

	@Override
	public final void update(int deltaMs) {
		getActor().rotationSpeed += deltaMs
				* getActor().rotationStep;
		getActor().updateVelocity();
		// The sign of the step picks the test: with step 0.1, speed 80 and target 90, a 100 ms
		// frame reaches 90 and ends, skipping the base update on that frame.
		if ((getActor().rotationStep < 0 ? getActor().rotationSpeed <= getActor().targetAngle
				: getActor().rotationSpeed >= getActor().targetAngle)) {
			getActor().rotationSpeed = getActor().targetAngle;
			getActor().changeState(getActor().getDefaultState());
		} else {
			super.update(deltaMs);
		}
	}
}
