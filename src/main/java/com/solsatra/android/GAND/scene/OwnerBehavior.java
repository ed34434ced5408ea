/*
 * Lets a BoardLevel tick its style, draw, and answer input while it holds this state; the enter,
 * exit, update-hook and message methods do nothing. Each isHeld call also reports event 130 with
 * the level's entity id to the quest system before it answers.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;

/**
 * State that forwards updates, drawing and input to a BoardLevel owner. The owner is kept as
 * boardLevel so no cast is needed.
 */
public final class OwnerBehavior extends BaseActionState
{
    private BoardLevel boardLevel;
    
    public OwnerBehavior() {
    }
    
    public OwnerBehavior(final BoardLevel owner) {
        super(owner);
        this.boardLevel = owner;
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
        this.boardLevel.tickStyle(delta);
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        this.boardLevel.applyRenderState();
        this.boardLevel.overlayStyle.renderItems();
    }
    
    @Override
    public final boolean isPressed() {
        // The level's answer is discarded, so this returns true whatever the level reports.
        this.boardLevel.isPressed();
        return true;
    }
    
    @Override
    public final boolean isReleased() {
        return this.boardLevel.isReleased();
    }
    
    @Override
    public final boolean isHeld() {
        // The event is sent before any check, so a paused level still reports it.
        QuestManager.getInstance().dispatchEvent(130, this.boardLevel.entityId, 0, 0, 0);
        // A paused level gives false. Otherwise the answer is true when the city is paused or
        // there is no tap, and only a tap in an unpaused city asks the level's own isHeld.
        return !this.boardLevel.isPaused() && (CityManager.getInstance().currentCity.paused || !InputManager.isTapped() || this.boardLevel.isHeld());
    }
    
    @Override
    public final void setOwner(final GameEntity owner) {
        // boardLevel is cast before super.setOwner, so an owner that is not a BoardLevel fails
        // before the superclass is touched.
        this.boardLevel = (BoardLevel)owner;
        super.setOwner(owner);
    }
}
