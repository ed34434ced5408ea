/*
 * Provides a behavior whose input and per-frame hooks do nothing and whose queries all return
 * false, for subclasses to override. Its onExit hands control back to the owning stage.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.stage.GameStage;

public class DefaultTask extends BaseBehavior {

	public DefaultTask(GameStage eventHandler) {
		super(eventHandler);
	}

	public void update(int dt) {}

	public boolean isApplicable(BoardTile boardTile) {
		return false;
	}

	public void draw() {}

	public boolean isPressed() {
		return false;
	}

	public boolean isReleased() {
		return false;
	}

	public boolean isHeld() {
		return false;
	}

	public void onEnter() {}

	public void onExit() {
		// Owner phase 4 skips the whole restore. Otherwise the pointer, setup and phase 1 come
		// back and HUD widgets are re-shown, with the timer shown only when no exit was requested.
		if (this.owner.phase != 4) {
			this.owner.activatePointer();
			this.owner.onSetup();
			this.owner.phase = 1;
			GameHudScene hud = GameHudScene.getInstance();
			hud.getWidget(4).setActive(true);
			hud.model.showHint();
			if (!hud.model.exitRequested) {
				hud.getWidget(2).setActive(true);
				hud.setTimer(hud.model.limitTimer.getRemainingTime());
			}
			// Widget 12 and the progress are shown only when the model can scroll.
			if (hud.model.isScrollable()) {
				hud.getElement(12).setActive(true);
				hud.setProgress(hud.model.getBarProgress());
			} else {
				hud.getElement(12).setActive(false);
			}
		}
	}

	protected GameStage getHost() {
		return this.owner;
	}
}
