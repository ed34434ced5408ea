package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.behavior.BallCollapseTask;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.ScriptedIntroTask;
import com.solsatra.android.GAND.behavior.TimedSequenceTask;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;

/**
 * Stage with a spawned unit and a set of skills; it ends once every skill
 * has finished.
 * Extends {@link GameStage}.
 */
public final class GroupBattleScene extends GameStage {

	// -- Scene state -----------------------------------------------------------

	/** The unit spawned for this stage. */
	private MovingPiece activeUnit;
	/** Number of presses handled so far. */
	private int turnCounter;

	// -- Constructor -----------------------------------------------------------

	public GroupBattleScene(int sceneId) {
		super(sceneId);
		introAnimation = 69;
		hideOnExit = true;
	}

	// -- Internal helpers -------------------------------------------------------

	private void releaseActiveUnit() {
		// Does nothing when no unit is held, so reset() can call it after a failed startPlay() has
		// already released the unit.
		if (activeUnit != null) {
			activeUnit.detached = true;
			activeUnit.setPaused(false);
			activeUnit = null;
		}
	}

	// -- GameStage overrides ---------------------------------------------------

	/** Reset all skills and clean up. */
	@Override
	public final void reset(GameWorld world) {
		// Skills are reactivated first and pending skills are flushed next; super.reset() runs
		// last.
		int count = getElements().size();
		for (int i = 0; i < count; i++)
			((BaseSkill) getElements().get(i)).activate(world);

		releaseActiveUnit();
		BaseSkill.flushPending();
		super.reset(world);
	}

	/**
	 * Called when the tween completes.
	 * <p>Once every skill has finished, the stage advances and is reset.
	 */
	@Override
	public final void onComplete(Tween tween) {
		// Any tween can land here; the stage only advances once isEnded() holds, and an empty
		// skill list never does.
		if (!isEnded()) return;
		enterPhase(EVENT_WON, true);
		CityManager cityMgr = CityManager.getInstance();
		reset(cityMgr.currentCity);
	}

	/** Initialize layout state. */
	@Override
	protected final void initLayout() {
		super.initLayout();
		setPointerMode(1);
		turnCounter = 0;
		setHintCount(-1, -1);
	}

	// -- Event handling --------------------------------------------------------

	/**
	 * Handle a press.
	 * <p>Plays the battle sound and counts the press; after every full round
	 * of presses the time range of all skills is extended.
	 */
	@Override
	public final boolean canAcceptElement(GameEntity entity) {
		if (!interactive)
			AccidentManager.getInstance().resolveCurrent();
		currentState.isHeld();

		// Played at half the current volume, e.g. 200 becomes 100.
		SoundManager.playSound(72, GLLib.getScreenWidth() >> 1);

		turnCounter++;

		// There must be at least one skill, because the modulo below divides by zero on an empty
		// list. With 3 skills, presses 3, 6 and 9 extend every range.
		int total = getElements().size();
		if (turnCounter % total == 0) {
			for (int i = 0; i < total; i++) {
				((BaseSkill) getElements().get(i)).extendTimeRange(450, 600);
			}

		}

		showHint();
		return true;
	}

	// -- GameStage abstract implementations -----------------------------------

	/** Returns whether the active unit has been spawned. */
	@Override
	public final boolean hasElements() {
		// Tracks the spawned unit rather than the skill list.
		return activeUnit != null;
	}

	/** On exit, dispatches quest event 158 and hides or moves the hint. */
	@Override
	public final void enterGameplay() {
		super.enterGameplay();
		if (exitRequested) {
			QuestManager.getInstance().dispatchEvent(158, 0, 0, 0, 0);
			// createNextState() sets phase to 0 on exit, so that path hides the hint and any other
			// phase moves it.
			if (phase == 0) {
				HintOverlay hint = HintOverlay.getInstance();
				hint.resume();
			} else {
				moveHintToNextUnit();
			}
		}
	}

	/** Returns whether the scene has ended — all skills finished. */
	@Override
	public final boolean isEnded() {
		// An empty list counts as not ended.
		if (!getElements().isEmpty()) {
			int count = getElements().size();
			for (int i = 0; i < count; i++)
				if (!((BaseSkill) getElements().get(i)).isFinished())
					return false;
			return true;
		}
		return false;
	}

	/**
	 * Create the default scene behavior.
	 * <p>On exit: returns a {@link BallCollapseTask}.
	 */
	@Override
	public final BaseBehavior createDefaultState() {
		int skillCount = getElements().size();
		for (int i = 0; i < skillCount; i++)
			activeElements.add(getElements().get(i));

		// The active unit also enters the element list.
		activeElements.add(activeUnit);

		setPointerMode(4);

		// When interactive, the camera moves to the focus point.
		if (interactive) {
			CameraController cam = CityManager.getInstance().cityView;
			Vector3 anchor = getFocusPoint();
			cam.animateTo(anchor.values[0], anchor.values[1], anchor.values[2], 500, 0, 0);
		}

		return exitRequested ? new BallCollapseTask(this) : super.createDefaultState();
	}

	/**
	 * Create the next scene behavior.
	 * <p>On exit: returns a new {@link ScriptedIntroTask}.
	 */
	@Override
	public final BaseBehavior createNextState() {
		TimedSequenceTask nextState;
		if (exitRequested) {
			// Cleared so enterGameplay() takes the hide branch.
			phase = 0;
			nextState = new ScriptedIntroTask(this, activeUnit);
		} else {
			nextState = new TimedSequenceTask(this, activeUnit);
		}
		return nextState;
	}

	/**
	 * Spawn the active unit and start play.
	 */
	@Override
	public final boolean startPlay() {
		boolean success = false;
		// The flag is raised only around this one spawn call.
		SpawnManager.suppressSpawn = true;
		activeUnit = SpawnManager.getInstance().spawnRandom(
			CityManager.getInstance().currentCity, 3);
		SpawnManager.suppressSpawn = false;

		if (hasPointerMode())
			setFocusedElement(activeUnit);

		// On failure the unit, the city annotations and the skills are all dropped, so
		// hasElements() and isEnded() both report false afterwards.
		if (!super.startPlay()) {
			// Failure rolls back everything.
			releaseActiveUnit();
			CityManager.getInstance().currentCity.annotations.clear();
			getElements().clear();
		} else {
			// Only a unit whose stage started is queued.
			BaseSkill.queueActor(activeUnit);
			success = true;
		}
		return success;
	}

	/**
	 * Set the element count from the stage value.
	 */
	@Override
	protected final void prepareElements() {
		// The fraction is cut off, e.g. 3.7 gives 3.
		maxCount = (int) getScaleX();
	}

	/** Show hint. Resets the hint position based on how many skills have finished. */
	@Override
	public final void showHint() {
		int total = getElements().size();
		int resolved = 0;
		for (int i = 0; i < total; i++) {
			if (((BaseSkill) getElements().get(i)).isFinished())
				resolved++;
		}
		// E.g. 2 of 5 skills finished gives setHintCount(2, 5).
		setHintCount(resolved, total);
		super.showHint();
	}

	// -- Hint navigation -------------------------------------------------------

	/**
	 * Move the hint arrow to the first unfinished skill.
	 * <p>Nothing changes if the arrow already points at it.
	 */
	public final void moveHintToNextUnit() {
		HintOverlay hintOvr = HintOverlay.getInstance();

		// In position mode, remember where the arrow currently points.
		Vec3 currentPos = null;
		// Only mode 2 records a position; in any other mode the arrow is always reshown at the
		// first unfinished skill.
		if (HintOverlay.mode == 2)
			currentPos = new Vec3(hintOvr.targetX, hintOvr.targetY, hintOvr.targetZ);

		// Linear scan through the skill list.
		BaseSkill target = null;
		int total = getElements().size();
		for (int i = 0; i < total; i++) {
			// Only the first unfinished skill is examined. The position match compares x and y
			// exactly; z is not compared.
			BaseSkill unit = (BaseSkill) getElements().get(i);
			// Skip skills that are already finished.
			if (unit.isFinished()) continue;

			// If the arrow is already pointing at this skill (position match),
			// we're done.
			if (currentPos != null && unit.getX() == currentPos.x && unit.getY() == currentPos.y)
				return;

			target = unit;
			break;
		}

		// Point the arrow at the target skill.
		if (target != null) {
			// A running overlay is hidden before it is shown at the new spot. If every skill has
			// finished, target is null and the overlay is left alone.
			if (hintOvr.running) hintOvr.resume();
			hintOvr.showAtPosition(target.getX(), target.getY(), target.getZ());
			hintOvr.setArrowSide(3);
		}
	}
}
