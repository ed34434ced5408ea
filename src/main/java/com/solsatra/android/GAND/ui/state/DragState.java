/*
 * Follows the locked world marker while it moves. Each update projects the marker to screen pixels
 * and watches whether it is visible. Each draw requests a drag and refreshes the marker's visual.
 * A press sends the marker into BounceIntroState.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.LevelUnlockActor;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class DragState extends MoveAction {
    private boolean touchStarted;
    private LevelUnlockActor world;

    public DragState(LevelUnlockActor lockedWorld) {
        super(lockedWorld);
        this.world = lockedWorld;
    }

    @Override
    public final void onStep() {
    }

    @Override
    public final void update(int deltaTime) {
        super.update(deltaTime);

        // Projects the marker's position, truncated to ints, at height 0 into screen coordinates.
        float[] screenPos = CityManager.getInstance().cityView.worldToScreen(
                (int) world.getX(), (int) world.getY(), 0.0f);

        // Once the marker has been seen on screen, leaving the screen ends this state.
        if (!world.isPaused() && GeomUtil.isInRect((int) screenPos[0], (int) screenPos[1],
                0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight())) {
            touchStarted = true;
        } else if (touchStarted) {
            // touchStarted is never cleared, so registerWith() runs on every tick while the marker
            // stays off screen or paused.
            world.registerWith();
        }
    }

    @Override
    public final void draw() {
        world.requestDrag();
        world.refreshVisual();
    }

    @Override
    public final boolean isPressed() {
        world.changeState(new BounceIntroState(world));
        // Returning true reports the press as handled.
        return true;
    }
}
