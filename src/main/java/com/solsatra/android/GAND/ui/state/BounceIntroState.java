/*
 * Settles the locked world marker onto its place. onEnter() starts a tween from bounceOffset
 * toward a zero-filled array with this state as listener. Each update() copies the current offset
 * to the world's Z before the inherited update runs. When the tween completes, the world changes
 * to a plain DrawPathAction, and leaving this state calls moveToCompleted().
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.LevelUnlockActor;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;

public final class BounceIntroState extends DrawPathAction implements TweenListener {
    /**
     * A one-element array lets the tween helper write the value in place. -35 is the starting Z.
     */
    private float[] bounceOffset = new float[]{-35.0f};
    private LevelUnlockActor world;

    public BounceIntroState(LevelUnlockActor lockedWorld) {
        super(lockedWorld);
        this.world = lockedWorld;
    }

    @Override
    public final void update(int deltaTime) {
        world.setZ(bounceOffset[0]);
        super.update(deltaTime);
    }

    @Override
    public final void onComplete(Tween tween) {
        world.changeState(new DrawPathAction(world));
    }

    @Override
    public final void draw() {
        world.requestDrag();
        world.refreshVisual();
    }

    @Override
    public final void onEnter() {
        GeomUtil.startTweenArrays(bounceOffset, new float[1], 0, 1000.0f, 0.0f, this);
    }

    @Override
    public final void onExit() {
        world.moveToCompleted();
    }
}
