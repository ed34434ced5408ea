package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.actions.EffectSprite;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;

/**
 * Stage built from a group of {@link EffectSprite}s; it ends once every
 * sprite has finished.
 * Extends {@link GameStage}.
 */
public final class PulseScene extends GameStage {

	/** Number of presses handled so far. */
	private int turnCounter;
	/** Sound id played on the next press, cycling from 101 to 107. */
	private int iconIndex = 101;

	// -- Constructor -----------------------------------------------------------

	public PulseScene(int sceneId) {
		super(sceneId);
		hideOnExit = true;
	}

	// -- Update ----------------------------------------------------------------

	/**
	 * Update the pulse scene -- delegates to the parent stage.
	 */
	@Override
	public final void update(int dt) {
		super.update(dt);
	}

	// -- GameStage overrides ---------------------------------------------------

	/** Clear in-use flags and clean up. */
	@Override
	public final void reset(GameWorld world) {
		// In-use flags are cleared before the sprites are reactivated.
		EffectSprite.clearInUse();
		int count = getElements().size();
		for (int i = 0; i < count; i++)
			((EffectSprite) getElements().get(i)).activate(world);
		super.reset(world);
	}

	/** Once every sprite has finished, advances the stage and resets it. */
	@Override
	public final void onComplete(Tween tween) {
		if (!isEnded()) return;
		enterPhase(EVENT_WON, true);
		CityManager cityMgr = CityManager.getInstance();
		reset(cityMgr.currentCity);
	}

	/** Initialize layout. */
	@Override
	protected final void initLayout() {
		super.initLayout();
		turnCounter = 0;
		iconIndex = 101;
		// prepareElements() may lower this to the size of the chosen group.
		maxCount = (int) getScaleX();
	}

	// -- Touch handling --------------------------------------------------------

	/**
	 * Handle pointer press -- cycle sound IDs and extend the time ranges after
	 * every full round of presses.
	 */
	@Override
	public final boolean canAcceptElement(GameEntity entity) {
		// The index moves before the sound plays, so the first press plays 102; after 107 it wraps
		// to 101.
		if (!interactive)
			AccidentManager.getInstance().resolveCurrent();

		// Cycle through audio IDs 101->102->...->107->101.
		if (iconIndex < 107)
			iconIndex++;
		else
			iconIndex = 101;
		SoundManager.playSound(iconIndex, GLLib.getScreenWidth() >> 1);

		turnCounter++;
		int total = getElements().size();
		// There must be at least one sprite, because the modulo divides by zero on an empty list.
		if (turnCounter % total == 0) {
			for (int i = 0; i < total; i++)
				((EffectSprite) getElements().get(i)).extendTimeRange(200, 750);
		}

		showHint();
		return true;
	}

	// -- Abstract implementations ----------------------------------------------

	/** Returns whether elements have been prepared. */
	@Override
	public final boolean hasElements() {
		return !getElements().isEmpty();
	}

	/** Returns the position picked by {@link EffectSprite} as the focus target. */
	@Override
	public final Vector3 getFocusPoint() {
		Vector3 pos = new Vector3();
		// A new random pick is made on every call, so repeated calls can return different points.
		Point2 effectPos = EffectSprite.pickRandomEffect();
		pos.set(effectPos.x, effectPos.y, 0.0F);
		return pos;
	}

	/** Returns whether all sprites have finished. */
	@Override
	public final boolean isEnded() {
		if (!getElements().isEmpty()) {
			int count = getElements().size();
			for (int i = 0; i < count; i++)
				if (!((EffectSprite) getElements().get(i)).isFinished())
					return false;
			return true;
		}
		return false;
	}

	/** Add every sprite and its hit tester to the world and start them. */
	@Override
	public final boolean startPlay() {
		boolean success = false;
		if (!super.startPlay()) {
			// Dropping the sprites makes hasElements() false.
			getElements().clear();
		} else {
			GameWorld world = CityManager.getInstance().currentCity;
			int count = getElements().size();
			for (int i = 0; i < count; i++) {
				EffectSprite cue = (EffectSprite) getElements().get(i);
				// Each sprite gets its own tester, registered both with the world and as the
				// sprite's completion listener.
				RectPairHitTester listener = new RectPairHitTester(cue);
				world.addEntity(cue);
				world.addActiveWidget(listener);
				cue.setBodySprite(listener);
				cue.setLooping(true);
				cue.setTimeRange(300, 350);
				cue.setActive(true);
			}
			showHint();
			success = true;
		}
		return success;
	}

	/**
	 * Pick a random group and create up to {@code maxCount} sprites from it.
	 */
	@Override
	protected final void prepareElements() {
		EffectSprite.pickRandomGroup();
		int available = EffectSprite.countInGroup();
		// Clamped to the group size, e.g. maxCount 5 with 3 in the group creates 3 sprites.
		if (available < maxCount) maxCount = available;
		for (int i = 0; i < maxCount; i++)
			addElement(new EffectSprite());
	}

	// -- Hint overlay ----------------------------------------------------------

	/** Show hint. */
	@Override
	public final void showHint() {
		int total = getElements().size();
		int resolved = 0;
		for (int i = 0; i < total; i++) {
			if (((EffectSprite) getElements().get(i)).isFinished())
				resolved++;
		}
		setHintCount(resolved, getElements().size());
		super.showHint();
	}
}
