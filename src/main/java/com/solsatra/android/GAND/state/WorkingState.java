/*
 * A BaseActionState that keeps a BoardActor-typed copy of its owner and passes frame, draw and
 * input calls on to it. Enter, exit, per-step update and messages do nothing, so switching into or
 * out of this state changes no actor state.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ProductionScreen;

/**
 * State of a building while it has contracts running: it draws and animates the building with no
 * attention marker, and a tap opens the production screen, outside tutorial mode.
 */
public final class WorkingState extends BaseActionState {
    private BoardActor host;

    public WorkingState(final BoardActor host) {
        super(host);
        this.host = host;
    }

    @Override
    public final void setOwner(final GameEntity entity) {
        super.setOwner(entity);
        // This keeps the typed copy in step with the owner the base class holds; without it, a
        // reassigned state would go on animating and opening the previous actor.
        this.host = (BoardActor) entity;
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void onExit() {
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(final int delta) {
        // A hidden actor's style animation does not advance until it is visible again.
        if (this.host.visible) {
            this.host.tickStyle(delta);
        }
    }

    @Override
    public final void onMessage(final GroupNode message) {
    }

    @Override
    public final void draw() {
        this.host.applyRenderState();
        this.host.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return this.host.isPressed();
    }

    @Override
    public final boolean isReleased() {
        return this.host.isReleased();
    }

    @Override
    public final boolean isHeld() {
        // A paused actor reports no hold and opens nothing.
        if (this.host.isPaused()) {
            return false;
        }
        // The screen opens on a tap only when the actor is not itself held; either way the hold is
        // reported as handled.
        if (InputManager.isTapped() && !this.host.isHeld() && !QuestManager.getTutorialMode()) {
            ProductionScreen.getInstance().openItem(this.host);
        }
        return true;
    }
}
