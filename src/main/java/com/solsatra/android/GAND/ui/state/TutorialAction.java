/*
 * Waiting state for an EnergyRefill: each update checks stage and, once it is positive, switches
 * to UpgradeSequence; draw does nothing, and every exit claims the refill.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.EnergyRefill;
import com.solsatra.android.GAND.entity.GameEntity;

public final class TutorialAction extends BaseAction {
    private EnergyRefill building;

    public TutorialAction() {
    }

    public TutorialAction(EnergyRefill factory) {
        super(factory);
        this.building = factory;
    }

    @Override
    public final int getPriority() {
        return 1;
    }

    @Override
    public final void update(int dt) {
        // Stage zero or below keeps the building here, checked again on each tick.
        if (this.building.stage > 0) {
            this.building.changeState(new UpgradeSequence(this.building));
        }
    }

    @Override
    public final void draw() {
    }

    @Override
    public final void onExit() {
        // Called on every exit of this state, whatever state comes next.
        this.building.claimRefill();
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        this.building = (EnergyRefill) owner;
    }
}
