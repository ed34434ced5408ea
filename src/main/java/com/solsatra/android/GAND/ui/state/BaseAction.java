/*
 * Default state for a ParticleEmitter owner: update ticks its items, draw refreshes its visual,
 * and the press, release and hold checks report false, so subclasses override only what they need;
 * the no-argument constructor leaves target null until setOwner casts the owner in.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.scene.BaseActionState;

public class BaseAction extends BaseActionState {
    private ParticleEmitter target;

    public BaseAction() {
    }

    public BaseAction(ParticleEmitter target) {
        super(target);
        this.target = target;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public void update(int dt) {
        // Needs target set by the one-argument constructor or setOwner first.
        this.target.tickItems(dt);
    }

    @Override
    public final void onMessage(GroupNode newGroup) {
    }

    @Override
    public void draw() {
        this.target.refreshVisual();
    }

    @Override
    public final boolean isPressed() {
        return false;
    }

    @Override
    public final boolean isReleased() {
        return false;
    }

    @Override
    public boolean isHeld() {
        return false;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void setOwner(GameEntity owner) {
        super.setOwner(owner);
        // An owner that isn't a ParticleEmitter makes this cast throw ClassCastException.
        this.target = (ParticleEmitter) owner;
    }
}
