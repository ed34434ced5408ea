/*
 * Moves a BoosterGem to the preview or intro position, chosen by showPreview, with the shared
 * static frame size. On arrival it switches to AttackAction, snapshots the position, tilts the
 * unit to -45 and plays a sound.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.gllib.GLLib;

public final class IntroAction extends MoveAction {
    public static int frameWidth;
    public static int frameHeight;
    public static int previewX;
    public static int previewY;
    public static int introX;
    public static int introY;
    /**
     * Has to be set before onEnter runs; TargetAction sets it right after construction.
     */
    boolean showPreview;
    private BoosterGem unit;

    public IntroAction(BoosterGem unit) {
        super(unit);
        this.unit = unit;
    }

    @Override
    public final void onStep() {
        this.unit.changeState(new AttackAction(this.unit));
        this.unit.snapshotPosition();
        this.unit.setRotationZ(-45.0f);
        SoundManager.playSound(50, GLLib.getScreenWidth() >> 1);
    }

    @Override
    public final void onEnter() {
        if (this.showPreview) {
            this.unit.start(previewX, previewY, frameWidth, frameHeight);
        } else {
            this.unit.start(introX, introY, frameWidth, frameHeight);
        }
    }
}
