/*
 * Shop panel whose hits either close it or open ItemListScreen3 on one of four tabs. Its play
 * override only stops running and schedules input removal. resume and the closing hits call the
 * parent's play(true) directly, bypassing that override.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class ShopScreen2 extends SoundControlPanel {
    private SizedView hitArea;

    public ShopScreen2(int id, short[][] data) {
        super(id, data);
        markLocked();
        setFrozen();
        // Assigned from sized view 0 after the parent constructor; isPointerOutside reads it the
        // same way OptionsScreen2 does.
        this.hitArea = getSizedView(0);
        setEffects(-1, 75);
    }

    public static ShopScreen2 getInstance() {
        return (ShopScreen2) ScreenManager.getScreen(137);
    }

    @Override
    public void play(boolean instant) {
        setRunningState(false);
        InputManager.scheduleRemoval(this);
    }

    @Override
    public void resume() {
        super.play(true);
    }

    @Override
    public void onHit(int i) {
        // Read for every hit before the switch, but only cases 5 to 8 use it, passing the widget's
        // data[12] to ItemListScreen3 with tabs 0 to 3.
        short value = getWidget(i).data[12];
        switch (i) {
            case 3:
                // Hit 3 also calls OptionsScreen2.play, which unducks sound and unpauses the game,
                // before this panel's parent play; hit 4 only does the latter.
                OptionsScreen2.getInstance().play(true);
                super.play(true);
                return;
            case 4:
                super.play(true);
                return;
            case 5:
                ItemListScreen3.obtain().open(0, value);
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 6:
                ItemListScreen3.obtain().open(1, value);
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 7:
                ItemListScreen3.obtain().open(2, value);
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 8:
                ItemListScreen3.obtain().open(3, value);
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            default:
                return;
        }
    }

    @Override
    public void onBack() {
        super.onBack();
        // Widget 8, which opens tab 3, is switched off each time onBack runs.
        getWidget(8).setActive(false);
    }

    @Override
    public boolean isPointerOutside() {
        return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), this.hitArea.getX(), this.hitArea.getY(), this.hitArea.data[6] + this.hitArea.getX(), this.hitArea.data[7] + this.hitArea.getY());
    }
}
