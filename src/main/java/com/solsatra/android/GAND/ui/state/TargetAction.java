/*
 * Places a BoosterGem at the static spawn point and starts its move. It registers the unit as
 * secondaryBoat, showing boats, or else as tertiaryBoat. On arrival the active boat goes to
 * IntroAction in preview mode and any other unit to TwoPhaseSlideState.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.actor.BoosterGem;

public final class TargetAction extends MoveAction {
    public static int spawnX;
    public static int spawnY;
    public static int zoneX;
    public static int zoneY;
    public static int startX;
    public static int startY;
    private BoosterGem unit;

    public TargetAction(BoosterGem unit) {
        super(unit);
        this.unit = unit;
    }

    @Override
    public final void onStep() {
        if (this.unit.equals(MinigameController.getActiveBoat())) {
            IntroAction intro = new IntroAction(this.unit);
            // Set before the state change because IntroAction.onEnter reads it.
            intro.showPreview = true;
            this.unit.changeState(intro);
            return;
        }
        this.unit.changeState(new TwoPhaseSlideState(this.unit));
    }

    @Override
    public final void onEnter() {
        this.unit.setPositionXY(spawnX, spawnY);
        this.unit.start(startX, startY, zoneX, zoneY);
        BoosterGem b = this.unit;
        // The first unit to enter fills secondaryBoat; each later one overwrites tertiaryBoat.
        if (MinigameController.secondaryBoat == null) {
            MinigameController.secondaryBoat = b;
            MinigameController.setBoatVisible(true);
        } else {
            MinigameController.tertiaryBoat = b;
        }
    }
}
