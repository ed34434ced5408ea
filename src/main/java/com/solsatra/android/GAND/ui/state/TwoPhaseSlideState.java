/*
 * Runs a booster gem through two moves. onEnter() starts the out move, and the first onStep()
 * starts the intro move. The second onStep() hands the gem to PanelSlideInState if it is the
 * active boat, otherwise to CollectAction.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.actor.BoosterGem;

/**
 * Two-phase slide animation.
 */
public final class TwoPhaseSlideState extends MoveAction {
    public static int outTargetX;
    public static int outTargetY;
    public static int outX;
    public static int outY;
    public static int introTargetX;
    public static int introTargetY;
    public static int introX;
    public static int introY;
    /**
     * Becomes true once the intro move starts, which switches onStep() to the hand-off branch.
     */
    private boolean introDone;
    private BoosterGem entity;

    public TwoPhaseSlideState(BoosterGem booster) {
        super(booster);
        this.entity = booster;
    }

    @Override
    public final void onStep() {
        if (introDone) {
            // equals() is called on the gem, so a null active boat sends it to CollectAction.
            if (entity.equals(MinigameController.getActiveBoat())) {
                PanelSlideInState slideAction = new PanelSlideInState(entity);
                entity.changeState(slideAction);
            } else {
                entity.changeState(new CollectAction(entity));
            }
        } else {
            entity.start(introX, introY, introTargetX, introTargetY);
            introDone = true;
        }
    }

    @Override
    public final void onEnter() {
        entity.start(outX, outY, outTargetX, outTargetY);
    }
}
