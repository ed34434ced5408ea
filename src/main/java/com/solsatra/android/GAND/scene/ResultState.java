package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;

/**
 * Idle state that accepts every input. On enter the entity is removed from
 * the scene; afterwards it only applies its render state when drawn.
 */
public final class ResultState extends BaseActionState {
    /**
     * Takes over the given entity as its owner.
     */
    public ResultState(GameEntity basescreen) {
        super(basescreen);
        this.owner = basescreen;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int idleBubbleState) {
    }

    @Override
    public final void onMessage(GroupNode b) {
    }

    @Override
    public final void draw() {
        this.owner.applyRenderState();
    }

    @Override
    public final boolean isPressed() {
        // Every input query returns true, whatever the input.
        return true;
    }

    @Override
    public final boolean isReleased() {
        return true;
    }

    @Override
    public final boolean isHeld() {
        return true;
    }

    @Override
    public final void onEnter() {
        // The entity is removed once, on enter. onExit does not add it back.
        this.owner.removeFromScene();
    }

    @Override
    public final void onExit() {
    }
}
