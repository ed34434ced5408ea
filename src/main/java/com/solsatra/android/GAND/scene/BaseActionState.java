/*
 * Supplies the base for per-entity action states: it holds the entity the state acts on, gives
 * empty start and pause hooks, and leaves onUpdate to subclasses.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.entity.GameEntity;

public abstract class BaseActionState extends BaseScreenState implements InputState {
    protected GameEntity owner;

    public BaseActionState() {}

    public BaseActionState(GameEntity owner) {
        this.owner = owner;
    }

    public abstract void onUpdate();

    public void onStart() {}
    public void onPause() {}

    public void setOwner(GameEntity entity) {
        this.owner = entity;
    }

    /**
     * Returns -1 for every subclass that doesn't override it.
     */
    public int getPriority() {
        return -1;
    }
}
