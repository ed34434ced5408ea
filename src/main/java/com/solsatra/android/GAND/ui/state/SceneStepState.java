/*
 * On each onStep(), moves the screen-edge mover toward its target. All other behavior is inherited
 * from MoveAction.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.ScreenEdgeMover;

public final class SceneStepState extends MoveAction {
    private ScreenEdgeMover scene;

    public SceneStepState(ScreenEdgeMover scene) {
        super(scene);
        this.scene = scene;
    }

    @Override
    public final void onStep() {
        scene.moveTowardTarget();
    }
}
