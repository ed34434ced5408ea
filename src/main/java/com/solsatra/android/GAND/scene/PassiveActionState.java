/*
 * Keeps an entity idle: update, messages, enter and exit do nothing. Draw renders the owner and
 * its overlay items. A hold is passed on to the state of the owner's board tile when that tile
 * exists and isn't busy.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;

public final class PassiveActionState extends BaseActionState {
    public PassiveActionState() {
    }

    public PassiveActionState(GameEntity entity) {
        super(entity);
        owner = entity;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int dt) {
    }

    @Override
    public final void onMessage(GroupNode msg) {
    }

    @Override
    public final void draw() {
        owner.applyRenderState();
        owner.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isReleased() {
        // Casts owner to Unit here and to BoardActor in isHeld, so the owner must be both.
        return ((Unit) owner).isReleased();
    }

    @Override
    public final boolean isHeld() {
        BoardScreen tile = ((BoardActor) owner).getTile();
        if (tile != null && !tile.isBusy()) {
            tile.getCurrentState().isHeld();
        }
        // True is returned whether or not the tile was consulted.
        return true;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void onExit() {
    }
}
