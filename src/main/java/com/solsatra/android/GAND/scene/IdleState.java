/*
 * Resting state of a SkipPriceActor: it only draws, answers false to every input query, and hands
 * the first gesture to a new FightState, passing the same data on so that gesture still takes
 * effect.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.screen.GroupNode;

public final class IdleState extends BaseActionState {

    public IdleState() {
    }

    public IdleState(SkipPriceActor scenemodel) {
        super(scenemodel);
    }

    @Override
    public final void onGestureBegin(RecordStore data) {

        // The switch happens before forwarding, so FightState handles the gesture as the current
        // state.
        BaseActionState actionstate = new FightState((SkipPriceActor) owner);

        owner.changeState(actionstate);
        actionstate.onGestureBegin(data);
    }

    @Override
    public final void onMessage(GroupNode sender) {
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int delta) {
    }

    @Override
    public final void onGestureEnd(RecordStore data) {

        // Gesture end uses setCurrentState rather than changeState before forwarding.
        BaseActionState actionstate = new FightState((SkipPriceActor) owner);

        owner.setCurrentState(actionstate);
        actionstate.onGestureEnd(data);
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void draw() {
        owner.applyRenderState();
    }

    @Override
    public final boolean isPressed() {
        // All three input queries answer false, so idle actors never claim input.
        return false;
    }

    @Override
    public final boolean isReleased() {
        return false;
    }

    @Override
    public final boolean isHeld() {
        return false;
    }

    @Override
    public final void onExit() {
    }
}
