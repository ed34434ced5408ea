package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.EnergyRefill;
import com.solsatra.android.GAND.actor.TouchZone;

public final class UpgradeSequence extends MoveAction {
    private static TouchZone sequencePath;
    public static int frameWidth;
    public static int frameHeight;
    public static int zoneX;
    public static int zoneY;
    public static int endX;
    public static int endY;
    public static int spawnX;
    public static int spawnY;
    public static int homeX;
    public static int homeY;
    public static int fromX;
    public static int fromY;
    public static int startX;
    public static int startY;
    public static int retreatX;
    public static int retreatY;
    public boolean upgradeDone;
    private boolean upgradeStarted;
    private EnergyRefill building;

    public UpgradeSequence(EnergyRefill factory) {
        super(factory);
        this.building = factory;
    }

    @Override
    public final void onStep() {
        // A second arrival ends the sequence. A completed upgrade switches to AttackAction and
        // removes the shared touch zone from the home city; otherwise the building returns to
        // TutorialAction.
        if (this.upgradeStarted) {
            if (this.upgradeDone) {
                this.building.changeState(new AttackAction(this.building));
                CityManager.getInstance().homeCity.removeEntity(sequencePath);
                sequencePath = null;
            } else {
                this.building.changeState(new TutorialAction(this.building));
            }
        } else {
            // The first arrival only starts the move, and upgradeDone picks its target: the home
            // spot when done, or the retreat spot towards the slide-in target when not.
            this.upgradeStarted = true;
            if (this.upgradeDone) {
                this.building.start(homeX, homeY, frameWidth, frameHeight);
            } else {
                this.building.start(retreatX, retreatY, MultiStepSlideState.slideInTargetX, MultiStepSlideState.slideInTargetY);
            }
        }
    }

    @Override
    public final void onEnter() {
        // A positive stage takes the upgrade path. A stage of zero or less tweens back and marks
        // the upgrade as not done.
        if (this.building.stage > 0) {
            this.building.setPositionXY(spawnX, spawnY);
            this.building.start(startX, startY, zoneX, zoneY);
            // sequencePath is static, so a later exit replaces the reference held here. The
            // completing onStep removes that zone from the home city and sets it to null.
            sequencePath = new TouchZone(zoneX, zoneY, homeX, homeY, frameWidth, frameHeight);
            sequencePath.isActive = true;
            this.upgradeDone = true;
            return;
        }
        this.building.startTween(fromX, fromY, endX, endY, true);
        this.upgradeDone = false;
    }
}
