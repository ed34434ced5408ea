/*
 * Wandering timer actor that bounces when pressed, as BounceBehavior does, and after a wait flies
 * to a chosen target before handing over to a new state. When the wait expires with no mover, a
 * charged actor picks a random unit template position and prepares a WobbleState, and an uncharged
 * one waits again. With a mover it aims at the matched entity's bone position and prepares a
 * BonusLaunchScene. Three presses within one bounce either trigger the mover's won phase and
 * restart the behavior, or send the actor off at six-fold speed and restart the wait.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

public final class TeleportBehavior extends Wanderer {
	/**
	 * Absolute time from TimerManager at which the current wait ends.
	 */
	private long deadline;
	private int bounceCount = 0;
	private Vec2 anchor = new Vec2();
	/**
	 * Drawn once per instance between 50000 and 70000; every resetDeadline reuses the same
	 * interval.
	 */
	private long intervalMillis = MathUtil.randomIntInRange(50000, 70000);
	private float targetX, targetY;
	/**
	 * While true, no arrival test runs; the wait block decides when to pick a target.
	 */
	private boolean waiting;

	/**
	 * State handed to the actor on arrival; it is set whenever the wait ends with a target.
	 */
	private BaseActionState nextAction;
	private boolean bouncing;
	private float bounceSpeed;
	private float bounceVelocityY;
	/**
	 * Entity matched by the mover; its z becomes the BonusLaunchScene startY.
	 */
	private GameEntity targetScene;

	private void resetDeadline() {
		deadline = TimerManager.getCurrentTime() + intervalMillis;
	}

	@Override
	public final TimerActor getEntity() {
		return (TimerActor) owner;
	}

	public TeleportBehavior(GameEntity e) {
		super(e);
	}

	@Override
	public final void rotateToVelocity() {
	}

	@Override
	public final void keepInBounds() {
		TimerActor timerActor = (TimerActor) owner;
		CameraController cam = GameWorld.getCamera();
		if (timerActor.getX() < cam.viewport[0]
				|| timerActor.getY() < cam.viewport[1]
				|| timerActor.getX() > cam.viewport[2]
				|| timerActor.getY() > cam.viewport[3]) {
			((TimerActor) owner).randomizeStart();
			// Leaving the viewport moves the actor to a new random start at anchor speed in state
			// 0, not removal as in BounceBehavior.
			state = 0;
			((TimerActor) owner).setVelocity(anchor.x, anchor.y);
		}
	}

	@Override
	public final void update(int deltaMs) {
		// Stays 1 unless the arrival test below finds targetX outside the last step.
		int reached = 1;
		((TimerActor) owner).setRotationZ((((TimerActor) owner).getRotationZ()
				+ 80.0f * deltaMs / 1000.0f) % 360.0f);
		if (this.bouncing) {
			// Tilt and height follow the same bounce integration as BounceBehavior.
			float rotationX = ((TimerActor) owner).mainLayer.getRotation().values[0];
			// At X angle 24, both speeds reverse and grow by 1.5. For example, 20 becomes -30
			// and -60 becomes 90.
			if (Float.compare(rotationX, 24.0f) >= 0) {
				this.bounceSpeed *= -1.5F;
				this.bounceVelocityY *= -1.5F;
				this.state = 2;
			}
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
			bounceCount = 0;
		}
		if (state == 1) {
			((TimerActor) owner).setVelocity(anchor.x / 2.0f, anchor.y / 2.0f);
		}
		if (state == 2) {
			if (bounceCount >= 3) {
				// With a mover, three presses report the won event, reset the mover on the scene
				// and restart as a fresh behavior; the return skips the rest of this update.
				if (((TimerActor) owner).getMover() != null) {
					((TimerActor) owner).getMover().enterPhase(GameStage.EVENT_WON, true);
					((TimerActor) owner).getMover().reset(
							((TimerActor) owner).scene);
					TimerActor unit;
					// Remote actors switch to BounceBehavior, local ones to a new
					// TeleportBehavior.
					if (((TimerActor) owner).isRemote) {
						unit = (TimerActor) owner;
						((TimerActor) owner).changeState(new BounceBehavior(
								unit));
					} else {
						unit = (TimerActor) owner;
						((TimerActor) owner)
								.changeState(new TeleportBehavior(unit));
					}
					((TimerActor) owner).setVelocity(
							6.0f * ((TimerActor) owner).velocity.x,
							((TimerActor) owner).velocity.y * 6.0f);
					return;
				} else {
					((TimerActor) owner).setVelocity(anchor.x * 3.0f * 2.0f,
							anchor.y * 3.0f * 2.0f);
					// Without a mover, the actor leaves at six-fold speed and a new wait starts
					// from now.
					resetDeadline();
					waiting = true;
				}
			} else {
				((TimerActor) owner).setVelocity(anchor.x, anchor.y);
			}
		}
		if (state == 3) {
			((TimerActor) owner).setVelocity(anchor.x * 3.0f * 2.0f, anchor.y
					* 3.0f * 2.0f);
		}
		if (waiting) {
			if (((TimerActor) owner).getMover() == null) {
				// Nothing happens while the deadline is still in the future.
				if (deadline - TimerManager.getCurrentTime() > 0.0f)
					;
				else {
					waiting = false;
					boolean started = false;
					// Only a charged actor picks a target; otherwise started stays false and the
					// wait restarts below.
					if (((TimerActor) owner).isCharged) {
						// Pick a random unit template; a position outside the spawn
						// records is rejected while a factory stands on it.
						while (true) {
							int unitId = MathUtil
									.randomIntInRange(
											0,
											TimerActor
													.getUnitTemplateCount());
							targetX = TimerActor.getUnitTemplate(unitId).x;
							targetY = TimerActor.getUnitTemplate(unitId).y;
							boolean origin = false;
							// A template position that matches a spawn record skips the aim and
							// factory check and is accepted as it is.
							for (int i = 0; i < TimerActor.spawnRecords.size(); i++)
								if (targetX == TimerActor.spawnRecords.get(i).x
										&& targetY == TimerActor.spawnRecords
												.get(i).y) {
									origin = true;
									break;
								}
							// Any other position is aimed at, then re-picked while a factory
							// stands exactly on it.
							if (!origin) {
								((TimerActor) owner).aimAt(targetX, targetY);
								ArrayList houses = CityManager.getInstance().currentCity.factories;
								boolean hasHouse = false;
								for (int i = 0; i < houses.size(); i++)
									if (targetX == ((GameEntity) houses.get(i))
											.getX()
											&& targetY == ((GameEntity) houses
													.get(i)).getY()) {
										hasHouse = true;
										break;
									}
								if (hasHouse) {
									continue;
								}
							}
							if (unitId != -1) {
								nextAction = new WobbleState(
										(TimerActor) owner);
								((WobbleState) nextAction).itemId = unitId;
								started = true;
							}
							break;
						}
					}
					// No target chosen, so the same interval is waited again.
					if (!started) {
						resetDeadline();
						waiting = true;
					}
				}
			} else {
				// With a mover the wait ends at once, even before the deadline.
				waiting = false;
				targetScene = ((TimerActor) owner).getMover().findMatch(
						((TimerActor) owner));
				// The target comes from the matched entity's bone offset for its render mode; only
				// x and y are used.
				Vector3 targetPos = targetScene.mainLayer.node
						.getBoneOffset(targetScene.getRenderMode());
				targetX = targetPos.values[0];
				targetY = targetPos.values[1];
				((TimerActor) owner).aimAt(targetX, targetY);
				nextAction = new BonusLaunchScene((TimerActor) owner);
				((BonusLaunchScene) nextAction).startY = targetScene.getZ();
			}
		}
		if (!waiting) {
			// Arrival means targetX equals x or lies between last frame's x in positionOffset and
			// the current x: a step from 10 to 14 with target 12 arrives, and y is not tested.
			if (targetX == ((TimerActor) owner).getX())
				;
			else if (((TimerActor) owner).getX() < ((TimerActor) owner).positionOffset.x) {
				if (targetX >= ((TimerActor) owner).getX()
						&& targetX <= ((TimerActor) owner).positionOffset.x)
					;
				else
					reached = 0;
			} else if (targetX >= ((TimerActor) owner).positionOffset.x
					&& targetX <= ((TimerActor) owner).getX())
				;
			else {
				reached = 0;
			}
			// On arrival the actor snaps to the exact target and hands over to nextAction,
			// skipping the base update.
			if (reached != 0) {
				((TimerActor) owner).setPositionXY(targetX, targetY);
				((TimerActor) owner).changeState(nextAction);
				return;
			}
		}
		// This is the inherited started field; the local of the same name in the wait block is a
		// separate variable.
		if (!waiting) {
			started = false;
		}
		super.update(deltaMs);
	}

	/**
	 * Saves the position before moving, so update can test whether the last step crossed targetX.
	 */
	@Override
	public final void moveByVelocity(int deltaMs) {
		((TimerActor) owner).positionOffset.set(((TimerActor) owner).getX(),
				((TimerActor) owner).getY());
		super.moveByVelocity(deltaMs);
	}

	/**
	 * Same press handling as BounceBehavior: z restarts at 1200 and drops to 1140, and the anchor
	 * is captured only on the first press of a bounce.
	 */
	@Override
	public final boolean isPressed() {
		((TimerActor) owner).startPulse();
		((TimerActor) owner).mainLayer.setRotationX(0.0F);
		((TimerActor) owner).setZ(1200.0F);
		if (!bouncing) {
			anchor.copy(((TimerActor) owner).velocity);
		}
		bounceSpeed = 20F;
		bounceVelocityY = -60F;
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
		// The wait starts before the base entry runs, and the anchor is read after it.
		resetDeadline();
		waiting = true;
		((TimerActor) owner).mainLayer.setRotationX(0.0F);
		((TimerActor) owner).setZ(1200.0F);
		((TimerActor) owner).randomizePosition();
		super.onEnter();
		anchor.copy(((TimerActor) owner).velocity);
	}
}
