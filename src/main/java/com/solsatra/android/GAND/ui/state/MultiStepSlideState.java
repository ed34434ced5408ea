/*
 * Moves a booster gem through a sequence of slides driven by shared static coordinates. onEnter()
 * starts a slide-in tween at half tempo and promotes any waiting tertiary boat to secondary. Each
 * onStep() advances one stage: first a fade move, then a slide-out move, and finally removal or
 * conversion of the gem. The coordinates are static, so every instance reads the same values, and
 * they must be set before the state is entered.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.actor.EnergyRefill;

/**
 * Multi-step slide animation.
 */
public final class MultiStepSlideState extends MoveAction {
    public static int slideOutTargetX, slideOutTargetY;
    public static int fadeX, fadeY;
    public static int slideOutX, slideOutY;
    public static int slideInX, slideInY;
    public static int slideInTargetX, slideInTargetY;
    public static int fadeTargetX, fadeTargetY;
    private BoosterGem entity;
    /**
     * Starts at 0. After stage 2, step keeps growing but matches no case, so further onStep()
     * calls do nothing.
     */
    private int step;

    public MultiStepSlideState(BoosterGem booster) {
        super(booster);
        this.entity = booster;
    }

    @Override
    public final void onStep() {
        switch (step) {
            case 0:
                // Sets the tempo to the full computeMask(2) value, where onEnter() had used it
                // shifted right by one.
                entity.setTempo(entity.computeMask(2));
                entity.start(fadeX, fadeY, fadeTargetX, fadeTargetY);
                entity.snapshotPosition();
                break;
            case 1:
                entity.start(slideOutX, slideOutY, slideOutTargetX, slideOutTargetY);
                break;
            case 2:
                // An EnergyRefill moves on to TutorialAction and stays in the city. Any other gem
                // is removed from the current city and its overlay handler is detached.
                if (entity instanceof EnergyRefill) {
                    EnergyRefill extractor = (EnergyRefill) entity;
                    TutorialAction popAction = new TutorialAction(extractor);
                    entity.changeState(popAction);
                } else {
                    CityManager.getInstance().currentCity.removeEntity(entity);
                    entity.overlay.handler = null;
                }
                // Both outcomes drop the gem from the router's emitters.
                PathRouter.getInstance().emitters.remove(entity);
                break;
        }
        step++;
    }

    @Override
    public final void onEnter() {
        entity.setTempo(entity.computeMask(2) >> 1);
        entity.startTween(slideInX, slideInY, slideInTargetX, slideInTargetY, true);
        // Clearing first means the secondary slot stays null when no tertiary boat is waiting.
        MinigameController.secondaryBoat = null;

        if (MinigameController.tertiaryBoat != null) {
            MinigameController.secondaryBoat = MinigameController.tertiaryBoat;

            // A waiting boat in CollectAction is also sent to PanelSlideInState, while one in any
            // other state is only promoted. Either way the tertiary slot is emptied and the boat
            // is made visible.
            if (MinigameController.tertiaryBoat.getCurrentState() instanceof CollectAction) {
                PanelSlideInState slideAction = new PanelSlideInState(MinigameController.secondaryBoat);
                MinigameController.secondaryBoat.changeState(slideAction);
            }
            MinigameController.tertiaryBoat = null;
            MinigameController.setBoatVisible(true);
        }
    }
}
