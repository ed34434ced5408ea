/*
 * Abstract base for stage behaviors. It keeps the GameStage it acts on and gives empty lifecycle
 * and subscription hooks for subclasses to override, so isApplicable is the only method a subclass
 * must define.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.BaseScreenState;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.stage.GameStage;

public abstract class BaseBehavior extends BaseScreenState implements InputState {
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	protected GameStage owner;

	public BaseBehavior() {
	}

	public BaseBehavior(GameStage owner) {
		this.owner = owner;
	}

	public boolean isTarget(GameEntity e) {
		return false;
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}

	public void subscribe() {
	}

	/**
	 * Final and empty, so no subclass can react to messages through this hook.
	 */
	@Override
	public final void onMessage(GroupNode msg) {

	}

	public void unsubscribe() {

	}

	public abstract boolean isApplicable(BoardTile tile);
}
