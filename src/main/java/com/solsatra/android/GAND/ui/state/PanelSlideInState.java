/*
 * Moves a booster gem from the static from coordinates to the static to coordinates on entry, then
 * hands it to IntroAction on the next onStep().
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.BoosterGem;

public final class PanelSlideInState extends MoveAction {
    /**
     * These coordinates are shared by all instances and must be set before the state is entered.
     */
    public static int fromX;
    public static int fromY;
    public static int toX;
    public static int toY;
    private BoosterGem entity;

    public PanelSlideInState(BoosterGem booster) {
        super(booster);
        this.entity = booster;
    }

    @Override
    public final void onStep() {
        entity.changeState(new IntroAction(entity));
    }

    @Override
    public final void onEnter() {
        entity.start(fromX, fromY, toX, toY);
    }
}
