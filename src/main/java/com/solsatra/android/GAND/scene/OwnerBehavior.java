package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;

/**
 * State that forwards updates, drawing and input to a BoardLevel owner. The owner is kept as
 * owner6 so no cast is needed.
 */
public final class OwnerBehavior extends BaseActionState
{
    private BoardLevel owner6;
    
    public OwnerBehavior() {
    }
    
    public OwnerBehavior(final BoardLevel owner) {
        super(owner);
        this.owner6 = owner;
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
        this.owner6.tickStyle(delta);
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        this.owner6.applyRenderState();
        this.owner6.overlayStyle.renderItems();
    }
    
    @Override
    public final boolean isPressed() {
        // The owner's result is ignored; this always returns true.
        this.owner6.isPressed();
        return true;
    }
    
    @Override
    public final boolean isReleased() {
        return this.owner6.isReleased();
    }
    
    @Override
    public final boolean isHeld() {
        // The quest event is dispatched on every call, before the result is worked out.
        QuestManager.getInstance().dispatchEvent(130, this.owner6.entityId, 0, 0, 0);
        // False while the owner is paused. Otherwise true if the city is paused, there is no tap,
        // or the owner's own isHeld returns true.
        return !this.owner6.isPaused() && (CityManager.getInstance().currentCity.paused || !InputManager.isTapped() || this.owner6.isHeld());
    }
    
    @Override
    public final void setOwner(final GameEntity owner) {
        this.owner6 = (BoardLevel)owner;
        super.setOwner(owner);
    }
}
