/*
 * Adds a camera move and a one-time HUD hint to the parent's timed skill sequence. onEnter pans
 * the city camera to the stage's focused element. update runs the parent sequence, keeps accidents
 * suspended while the camera is unlocked, and shows the arrow hint on HUD element 8 once the level
 * scene is no longer pending. onExit moves the group hint on when the scene is interactive.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.LevelScene;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.GroupBattleScene;

public final class ScriptedIntroTask extends TimedSequenceTask {

	private boolean introStarted;

	public ScriptedIntroTask(GroupBattleScene eventHandler, MovingPiece target) {
		super(eventHandler, target);
	}

	public final void onEnter() {
		super.onEnter();
		GameStage stage = getHost();
		CityManager cm = CityManager.getInstance();
		CameraController cam = cm.cityView;
		GameEntity focus = stage.getFocusedElement();
		cam.animateTo(focus.getX(), focus.getY(), focus.getZ(), 500, 0, 1);
	}

	public final void onExit() {
		super.onExit();
		GroupBattleScene m = (GroupBattleScene) getHost();
		if(m.interactive) m.moveHintToNextUnit();
	}

	public final void update(int dt) {
		super.update(dt);
		GameWorld.getCamera();
		if (!CameraController.getLocked()) AccidentManager.getInstance().setSuspended(true);
		// introStarted makes the hint show only once. While the level is pending, this check
		// repeats every frame.
		if (this.introStarted || LevelScene.getInstance().pending) return;
		GameHudScene hud = GameHudScene.getInstance();
		HintOverlay instance = HintOverlay.getInstance();
		instance.setArrowSide(0);
		instance.showFor(hud, hud.getElement(8), null);
		this.introStarted = true;
	}
}
