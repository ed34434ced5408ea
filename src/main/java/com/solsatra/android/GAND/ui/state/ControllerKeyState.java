package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.PathFollower;

public final class ControllerKeyState extends BaseAction {
    private PathFollower controller;

    public ControllerKeyState(PathFollower controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void update(int deltaTime) {
        // The boat's stay in the harbour runs down before animation in the same tick.
        controller.reduceShield(deltaTime);
        controller.mainLayer.updateAnimations(deltaTime);
    }
}
