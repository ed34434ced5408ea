/*
 * Acts as the resting state of a Gauge. Each update refreshes its behaviour and, unless the unit
 * is locked, either switches it to a WalkActionState once its current value reaches a table
 * threshold or resyncs it from its snapshot. Taps on an unpaused, unheld unit in an unpaused city
 * relayout its HUD. Each message removes the matching behaviour widget, and the state unregisters
 * itself once none remain.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.Gauge;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ScreenManager;

public final class IdleActionState extends BaseActionState {
    /**
     * The same entity as owner, kept typed as Gauge; the no-argument constructor leaves it null
     * until setOwner is called.
     */
    private Gauge unit;

    public IdleActionState() {
    }

    public IdleActionState(Gauge entity) {
        super(entity);
        unit = entity;
    }

    @Override
    public final void onStart() {
        unit.layoutHud();
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int dt) {
        unit.behaviour.updateAll();
        if (!unit.isLocked()) {
            // The comparison uses >=, so a value exactly at the threshold already switches to
            // walking.
            boolean highLevel = unit.currentValue.getValue() >= OdsTables.getTableInt(50);
            if (highLevel) {
                unit.changeState(new WalkActionState(unit));
            } else {
                unit.syncFromSnapshot();
            }
        }
    }

    @Override
    public final void onMessage(GroupNode msg) {
        unit.behaviour.remove(msg);
        if (unit.behaviour.widgets.size() == 0) {
            ScreenManager.getInstance().removeListener(this);
        }
    }

    @Override
    public final void draw() {
        unit.applyRenderState();
        unit.overlayStyle.renderItems();
        unit.drawOverlay();
    }

    @Override
    public final boolean isPressed() {
        // The unit's result is discarded; this state always reports true.
        unit.isPressed();
        return true;
    }

    @Override
    public final boolean isReleased() {
        return unit.isReleased();
    }

    @Override
    public final boolean isHeld() {
        // A paused unit returns false before any tap handling.
        if (unit.isPaused()) return false;
        if (!CityManager.getInstance().currentCity.paused 
                && InputManager.isTapped() 
                && !unit.isHeld()) {
            unit.layoutHud();
        }
        return true;
    }

    @Override
    public final void onEnter() {
        // Entering records the current time as the unit's start time.
        unit.startTime = TimerManager.getCurrentTime();
    }

    @Override
    public final void onExit() {
    }

    @Override
    public final void setOwner(GameEntity entity) {
        unit = (Gauge) entity;
        super.setOwner(entity);
    }
}
