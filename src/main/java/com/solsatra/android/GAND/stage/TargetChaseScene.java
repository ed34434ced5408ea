package com.solsatra.android.GAND.stage;

import java.util.ArrayList;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.actions.BoardBlock;
import com.solsatra.android.GAND.actions.ChargeSkill;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

/**
 * Target-chase scene -- a single {@link BoardBlock} is placed at a random
 * spawn position. While the pointer is held, moving it far enough from the
 * block charges the nearest of its pieces. Extends {@link GameStage}.
 */
public final class TargetChaseScene extends GameStage {

	// -- Constants -------------------------------------------------------------

	/** List of all possible spawn positions. */
	private static final ArrayList<Point2> pendingUnits = new ArrayList<Point2>();

	// -- Scene state -----------------------------------------------------------

	/** Time elapsed since the target was done. */
	private int elapsed;
	/** Whether a press is being tracked. */
	private boolean chasing;
	/** Whether the current press has already charged a piece. */
	private boolean targetFound;
	/** The target. */
	private BoardBlock target;

	// -- Constructor -----------------------------------------------------------

	public TargetChaseScene(int sceneId) {
		super(sceneId);
		hideOnExit = true;
	}

	// -- Static init -----------------------------------------------------------

	/** Add an entry to the spawn pool. */
	public static void addUnit(Point2 point) {
		pendingUnits.add(point);
	}

	// -- Update ----------------------------------------------------------------

	@Override
	public final void update(int dt) {
		// Needs a target. reset() sets it to null, so this must not run between reset() and the
		// next prepareElements().
		if (target.isCleared()) {
			// Target is done — wait, then advance and reset the stage.
			elapsed += dt;
			if (elapsed >= 1500) {
				enterPhase(EVENT_WON, true);
				CityManager cityMgr = CityManager.getInstance();
				reset(cityMgr.currentCity);
			}
		} else {
			super.update(dt);

			// While the pointer is held, once it is at least 150 units away from
			// the target, the piece nearest to the pointer is charged.
			if (chasing) {
				if (PointerInput.isPointerHeldDown(PointerInput.activePointer)) {
					// Allows at most one charge per press; isPressed() clears the flag.
					if (!targetFound) {
						// The last move position is unprojected into world coordinates before the
						// distance test.
						int sx = InputManager.getPrevMoveX();
						int sy = InputManager.getPrevMoveY();
						float[] worldPos = GameWorld.getCamera().unproject(sx, sy);
						float dist = GeomUtil.distance2D(worldPos[0], worldPos[1], target.getX(), target.getY());
						if (dist >= 150.0F) {
							targetFound = true;
							// Find the piece nearest to the pointer.
							BoardBlock blk = target;
							float lx = worldPos[0];
							float ly = worldPos[1];
							// The block needs at least one piece, because nearest is dereferenced
							// below.
							float bestDist = Float.MAX_VALUE;
							ChargeSkill nearest = null;
							for (int i = 0; i < blk.pieces.length; i++) {
								Vector3 tp = blk.pieces[i].mainLayer.node.translation;
								float d = GeomUtil.distance2D(tp.values[0], tp.values[1], lx, ly);
								// The strict comparison keeps the earlier piece on a tie.
								if (bestDist > d) {
									nearest = blk.pieces[i];
									bestDist = d;
								}
							}
							boolean advanced = false;
							if (blk.remainingParts > 0) {
								// A piece already at maxCharges uses no step and plays no sound.
								if (nearest.charges < nearest.maxCharges) {
									nearest.elapsed = 0;
									nearest.charges++;
									nearest.scale += nearest.scaleStep;
									// X and Y stay at 1.3; only z follows the piece's growing
									// scale.
									nearest.mainLayer.node.setScale(1.3F, 1.3F, nearest.scale);
									nearest.adjustDuration(false);
									advanced = true;
								}
								if (advanced) {
									blk.remainingParts--;
									blk.height += blk.heightStep;
									blk.updateHeight();
									SoundManager.playSound(80, GLLib.getScreenWidth() >> 1);
								}
							}
							// Checked even when nothing advanced on this press.
							if (blk.isCleared()) {
								blk.completed = true;
								SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
								blk.roofLayer.node.resetAnimation(1);
							}
							// If the target is done, show hint and wait.
							if (target.isCleared()) {
								showHint();
								setWaiting(true);
								GameHudScene.getInstance().showWarning();
							}
						}
					}
				} else {
					// Pointer released -- stop chasing.
					chasing = false;
				}
			}
		}
	}

	// -- GameStage overrides ---------------------------------------------------

	/** Reset and remove the target sprite from the world. */
	@Override
	public final void reset(GameWorld world) {
		// Also needs a non-null target.
		RectPairHitTester sp = target.bodySprite;
		if (sp != null) world.removeWidgetFromLayer(sp, 2);
		// Clearing the target makes hasElements() false.
		target = null;
		super.reset(world);
	}

	/** Initialize layout — reset drag state. */
	@Override
	protected final void initLayout() {
		super.initLayout();
		chasing = false;
		targetFound = false;
		elapsed = 0;
	}

	// -- GameStage abstract implementations -----------------------------------

	/** Returns whether the target has been created. */
	@Override
	public final boolean hasElements() {
		return target != null;
	}

	/** Returns whether the target is done. */
	@Override
	public final boolean isEnded() {
		return target.isCleared();
	}

	/** Start tracking the press. */
	@Override
	public final boolean isPressed() {
		if (!interactive)
			AccidentManager.getInstance().resolveCurrent();
		chasing = true;
		targetFound = false;
		return true;
	}

	/** Add the target and its pieces to the world together with a hit tester for this scene. */
	@Override
	public final boolean startPlay() {
		boolean success = false;
		if (super.startPlay()) {
			// Create a hit tester that forwards events to this scene.
			RectPairHitTester listener = new RectPairHitTester(this);
			target.setBodySprite(listener);

			// Register with the city scene.
			BoardBlock blk = target;
			GameWorld world = CityManager.getInstance().currentCity;
			world.addEntity(blk);
			for (int i = 0; i < blk.pieces.length; i++)
				world.addEntity(blk.pieces[i]);

			CityManager.getInstance().currentCity.addActiveWidget(listener);
			setFocusedElement(target);
			showHint();
			success = true;
		}
		return success;
	}

	/**
	 * Create the target at a random position from the spawn pool.
	 */
	@Override
	protected final void prepareElements() {
		// The truncated scale X is the number of stages in the block.
		int stages = (int) getScaleX();

		// Pick a random position from the spawn pool.
		Point2 pos = pendingUnits.get(MathUtil.randomIntInRange(0, pendingUnits.size()));
		int lx = pos.x;
		int ly = pos.y;

		target = new BoardBlock(stages);
		target.setPosition(lx, ly, 0.0F);
		target.setHost(this);
	}

	// -- Hint overlay ----------------------------------------------------------

	/** Show hint. Resets the hint position based on whether the target is done. */
	@Override
	public final void showHint() {
		// With a single target, progress is always 0 of 1 or 1 of 1.
		if (target.isCleared())
			setHintCount(1, 1);   // Resolved.
		else
			setHintCount(0, 1);   // Active.
		super.showHint();
	}

}
