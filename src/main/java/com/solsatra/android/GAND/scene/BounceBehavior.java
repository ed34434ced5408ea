/*
 * Press-driven bounce for a wandering timer actor. Each press resets tilt and height, then starts
 * a bounce that tilts forward until X rotation reaches 24, reverses faster and ends once it is
 * back at 0. While this runs, state scales the movement from the anchor velocity. Leaving the
 * camera viewport removes the actor from the current city.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.shader.CameraController;

public final class BounceBehavior extends Wanderer {
	private int bounceCount = 0;
	/**
	 * Velocity captured on entry and at the first press of a bounce; every movement state scales
	 * this, not the live velocity.
	 */
	private Vec2 anchor;
	private boolean bouncing;
	private float bounceSpeed;
	private float bounceVelocityY;

	@Override
	public final TimerActor getEntity() {
		return (TimerActor) owner;
	}

	public BounceBehavior(GameEntity entity) {
		super(entity);
		anchor = new Vec2();
	}

	@Override
	public final void rotateToVelocity() {
	}

	@Override
	public final void keepInBounds() {
		TimerActor actor = (TimerActor) owner;
		CameraController cam = GameWorld.getCamera();
		// Viewport indices 0 to 3 are compared as min x, min y, max x and max y.
		if (actor.getX() < cam.viewport[0] || actor.getY() < cam.viewport[1]
				|| actor.getX() > cam.viewport[2]
				|| actor.getY() > cam.viewport[3]) {
			CityManager.getInstance().currentCity.removeEntity((TimerActor) owner);
		}

	}

	/**
	 * Tripling then doubling makes it six-fold: an anchor of (1, 2) gives a velocity of (6, 12).
	 */
	public final void applyScaledOffset() {
		((TimerActor) owner).setVelocity(anchor.x * 3.0f * 2.0f, anchor.y * 3.0f
				* 2.0f);
	}

	/**
	 * Z spin runs at 80 degrees per second in every case, wrapped to stay below 360.
	 */
	@Override
	public final void update(int deltaMs) {
		((TimerActor) owner).setRotationZ((((TimerActor) owner).getRotationZ()
				+ 80.0f * deltaMs / 1000.0f) % 360.0f);
		if (this.bouncing) {
			float rotationX = ((TimerActor) owner).mainLayer.getRotation().values[0];
			// Same rule as TeleportBehavior: at X angle 24, both speeds reverse and grow by 1.5.
			if (Float.compare(rotationX, 24.0F) >= 0) {
				this.bounceSpeed *= -1.5F;
				this.bounceVelocityY *= -1.5F;
				this.state = 2;
			}
			// Back at 0 or below, the bounce ends and both speeds are zeroed, so the tilt and
			// height steps below add nothing this frame.
			if (Float.compare(rotationX, 0.0f) <= 0) {
				this.bouncing = false;
				this.state = 0;
				this.bounceSpeed = 0.0f;
				this.bounceVelocityY = 0.0f;
			}
			((TimerActor) owner).mainLayer.setRotationX(rotationX + this.bounceSpeed
					* (float) deltaMs / 1000.0f);
			((TimerActor) owner)
					.setZ(((TimerActor) owner).getZ()
							+ this.bounceVelocityY * (float) deltaMs / 1000.0f);
		} else {
			// Reset only between bounces, so it counts the presses within one bounce.
			bounceCount = 0;
		}
		// State 1, set by a press, halves the anchor speed; state 2, set at the turning point,
		// restores it, or goes six-fold after three or more presses in one bounce; state 3 is
		// always six-fold.
		if (state == 1) {
			((TimerActor) owner).setVelocity(anchor.x / 2.0f, anchor.y / 2.0f);
		}
		if (state == 2) {
			if (bounceCount >= 3) {
				applyScaledOffset();
			} else {
				((TimerActor) owner).setVelocity(anchor.x, anchor.y);
			}
		}
		if (state == 3) {
			((TimerActor) owner).setVelocity(anchor.x * 3.0f * 2.0f, anchor.y
					* 3.0f * 2.0f);
		}
		super.update(deltaMs);
	}

	/**
	 * Each press restarts the tilt at 0 and z at 1200, then applies one immediate step of 20
	 * degrees and -60, so z becomes 1140.
	 */
	@Override
	public final boolean isPressed() {
		((TimerActor) owner).startPulse();
		((TimerActor) owner).mainLayer.setRotationX(0.0f);
		((TimerActor) owner).setZ(1200.0f);
		// The anchor is captured only on the first press, so presses during a bounce, while
		// velocity is halved, don't shrink it further.
		if (!bouncing) {
			anchor.copy(((TimerActor) owner).velocity);
		}
		bounceSpeed = 20.0f;
		bounceVelocityY = -60.0f;
		((TimerActor) owner).mainLayer
				.setRotationX(((TimerActor) owner).mainLayer.getRotation().values[0]
						+ bounceSpeed);
		((TimerActor) owner).setZ(((TimerActor) owner).getZ() + bounceVelocityY);
		state = 1;
		bounceCount++;
		bouncing = true;
		return true;
	}

	@Override
	public final void onEnter() {
		((TimerActor) owner).mainLayer.setRotationX(0.0f);
		((TimerActor) owner).setZ(1200.0f);
		((TimerActor) owner).randomizePosition();
		super.onEnter();
		// The anchor is read after the base entry and position randomizing have run.
		anchor.copy(((TimerActor) owner).velocity);
		started = false;
	}
}
