/*
 * Holds a Walker for a delay of 2000 delta units, then calls syncFrame on every update, and draws
 * the walker's sprite whenever it is visible.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.Walker;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;

public final class IdleTimer extends BaseActionState
{
    private int idleTimer;
    public Walker actor;
    
    public IdleTimer(final GameEntity owner) {
        super(owner);
        this.actor = (Walker)this.owner;
    }
    
    @Override
    public final void onEnter() {
        // The countdown restarts only here, so the delay runs once for each entry into this state.
        this.idleTimer = 2000;
    }
    
    @Override
    public final void onExit() {
    }
    
    @Override
    public final void onUpdate() {
    }
    
    @Override
    public final void update(final int delta) {
        // The countdown pauses while the walker is placed or busy. With delta 16 it takes 125
        // updates to use up 2000, and after that syncFrame runs on every update.
        if (!this.actor.placed && !this.actor.busy) {
            if (this.idleTimer > 0) {
                this.idleTimer -= delta;
            }
            else {
                this.actor.syncFrame();
            }
        }
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        // The owner is cast again on each draw instead of relying on the field set in the
        // constructor.
        this.actor = (Walker)this.owner;
        if (this.actor.visible) {
            RenderLayers.addDrawable(this.actor.sprite, 107);
        }
    }
    
    @Override
    public final boolean isPressed() {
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
}
