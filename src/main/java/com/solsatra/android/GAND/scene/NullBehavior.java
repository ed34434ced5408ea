/*
 * Does nothing on entry, exit, update, message or draw, and answers true to every input query, so
 * an entity holding this state stays idle.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;

public final class NullBehavior extends BaseActionState
{
    /**
     * This constructor sets no owner, and no method here reads one.
     */
    public NullBehavior() {
    }
    
    public NullBehavior(final GameEntity gameEntity) {
        super(gameEntity);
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
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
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
