/*
 * Runs a tap-driven sequence over the current city's annotation list, treating each entry as a
 * BaseSkill ball. onEnter takes that list, stops looping and resets the counters. isHeld counts
 * taps and moves the group hint while waiting. update steps through phases: after four taps it
 * strips glows, then flags finished balls one at a time, then activates and loops every ball and
 * shows the owner's hint.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.GroupBattleScene;

import java.util.ArrayList;

public final class BallCollapseTask extends BaseBehavior {

	private int phase = 0;
	private ArrayList balls;
	private int ballCursor;
	private int tapCount;
	private int elapsedMs;

	public final void update(int dt) {
		GameWorld.getCamera();
		// This check runs in every phase, including the idle phase 3, so accidents stay suspended
		// whenever the camera is unlocked.
		if (!CameraController.getLocked()) AccidentManager.getInstance().setSuspended(true);
		int ballCount;
		int i;
		switch (this.phase) {
			case 0:
				// Taps arrive through isHeld, and this phase advances only when update sees the
				// count equal to 4.
				if (this.tapCount == 4) {
					QuestManager.getInstance().dispatchEvent(158, 0, 0, 0, 0);
					ballCount = balls.size();
					for (i = 0; i < ballCount; i++) {
						BaseSkill ball = (BaseSkill) this.balls.get(i);
						ball.autoFinish = false;
						if (!ball.isFinished()) ball.removeGlow();
					}
					this.phase = 1;
					this.elapsedMs = 0;
					HintOverlay.getInstance().resume();
				}
				break;
			case 1:
				this.elapsedMs += dt;
				if (this.elapsedMs >= 400) {
					ballCount = balls.size();
					// Each step takes one ball. A finished ball gets its flag and restarts the 400
					// wait. An unfinished one leaves elapsedMs above 400, so the next update takes
					// the following ball at once. The ball that brings the cursor to the count
					// ends the phase without being flagged. With an empty list the cursor never
					// moves and the phase stays at 1.
					if (ballCursor < ballCount) {
						BaseSkill ball = (BaseSkill) balls.get(ballCursor++);
						if (ballCursor == ballCount) phase = 2;
						else if (ball.isFinished()) {
							ball.setActiveFlag(true);
							this.elapsedMs = 0;
						}
					}
				}
				break;
			case 2:
				ballCount = this.balls.size();
				for (i = 0; i < ballCount; i++) {
					BaseSkill ball = (BaseSkill) this.balls.get(i);
					ball.setActive(true);
					ball.autoFinish = true;
					ball.setLooping(true);
				}
				this.owner.showHint();
				// Phase 3 has no case, so later updates only do the camera check.
				this.phase = 3;
				break;
		}
	}

	public final boolean isApplicable(BoardTile boardTile) {
		return false;
	}

	public final void draw() {}

	public final boolean isPressed() {
		return false;
	}

	public final boolean isReleased() {
		return false;
	}

	public final boolean isHeld() {
		this.tapCount += 1;
		if(phase == 0) ((GroupBattleScene) this.owner).moveHintToNextUnit();
		return true;
	}

	public BallCollapseTask(GameStage eventHandler) {
		super(eventHandler);
	}

	public final void onEnter() {
		GameWorld scene = CityManager.getInstance().currentCity;
		this.balls = scene.annotations;
		int ballCount = balls.size();
		for (int i = 0; i < ballCount; i++) {
			BaseSkill ball = (BaseSkill) this.balls.get(i);
			ball.setLooping(false);
		}
		this.phase = 0;
		this.tapCount = 0;
		this.ballCursor = 0;
	}

	public final void onExit() {}
}
