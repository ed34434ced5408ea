/*
 * Provides a language picker panel. Hits on buttons 5 to 19 each set a TextManager language id.
 * Every hit except button 3 plays a sound, and every hit except 3 and 4 refreshes the cached
 * screens. Buttons 3 and 4 call resume(), and 3 also starts OptionsScreen2. resume() marks a save
 * as pending and may lock the game menu. When the "GAME-SHOP" config equals "shop", onBack
 * disables buttons 13 and 14. isPointerOutside judges the previous tap against sized view 1's
 * rectangle.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.gllib.GLLib;

public final class StoreScreen extends SoundControlPanel {
    /**
     * Sized view 1, captured once in the constructor. Its data[6] and data[7] serve as width and
     * height in isPointerOutside.
     */
    private SizedView anchor;
    private boolean startupPrompt;

    public StoreScreen(int i, short[][] aS) {
        super(i, aS);
        this.anchor = getSizedView(1);
        setEffects(-1, 75);
        markLocked();
        setFrozen();
    }

    public static StoreScreen getInstance() {
        return (StoreScreen) ScreenManager.getScreen(91);
    }

    /**
     * Whatever the flag, this runs onBack(), then disables buttons 3 and 4 and sets startupPrompt. So a
     * language pick closes the screen only when it was opened through here.
     */
    public final void setActive(boolean flag) {
        onBack();
        getButton(3).setActive(false);
        getButton(4).setActive(false);
        this.startupPrompt = true;
    }

    @Override
    public final void resume() {
        // With decals enabled, the game menu is locked before the save is marked pending and the
        // base resume runs.
        if (GameConfig.decalsEnabled) {
            GameScreen2.menuLocked = true;
        }
        SaveManager.markPending();
        super.resume();
    }

    @Override
    public final void onHit(int i) {
        // Both flags start true. Buttons 3 and 4 clear both. Unknown ids clear only close, so they
        // still refresh the cached screens.
        boolean refresh = true;
        boolean close = true;
        if (i != 3) {
            SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
        }
        switch (i) {
            // Button 3 is the only id that skips the sound.
            case 3:
                resume();
                OptionsScreen2.getInstance().play(true);
                refresh = false;
                close = false;
                break;
            case 4:
                resume();
                refresh = false;
                close = false;
                break;
            case 5:
                // Button ids do not map to language ids in order; for example button 8 selects
                // language 1 and button 6 selects language 2.
                TextManager.setLanguage(0);
                break;
            case 6:
                TextManager.setLanguage(2);
                break;
            case 7:
                TextManager.setLanguage(3);
                break;
            case 8:
                TextManager.setLanguage(1);
                break;
            case 9:
                TextManager.setLanguage(4);
                break;
            case 10:
                TextManager.setLanguage(5);
                break;
            case 11:
                TextManager.setLanguage(10);
                break;
            case 12:
                TextManager.setLanguage(11);
                break;
            case 13:
                TextManager.setLanguage(7);
                break;
            case 14:
                TextManager.setLanguage(9);
                break;
            case 15:
                TextManager.setLanguage(17);
                break;
            case 16:
                TextManager.setLanguage(15);
                break;
            case 17:
                TextManager.setLanguage(16);
                break;
            case 18:
                TextManager.setLanguage(12);
                break;
            case 19:
                TextManager.setLanguage(20);
                break;
            default:
                close = false;
                break;
        }
        if (refresh) {
            ScreenManager.getInstance().refreshCached();
        }
        // startupPrompt is set only by setActive() and cleared by onBack(), so this closes only after a
        // language pick in that mode.
        if (close && this.startupPrompt) {
            resume();
        }
    }

    @Override
    public final void onBack() {
        // Cleared before the base onBack. setActive() sets it only after its own onBack() call,
        // which is why that order there matters.
        this.startupPrompt = false;
        super.onBack();
        // Applied after super.onBack(), so the two language buttons stay disabled in that
        // configuration.
        if (GLLib.getConfigString("GAME-SHOP").equals("shop")) {
            getButton(13).setActive(false);
            getButton(14).setActive(false);
        }
    }

    @Override
    public final void onSuspend() {
        // Input is locked before the base suspend runs.
        lockInput();
        super.onSuspend();
    }

    @Override
    public final boolean isPointerOutside() {
        // While startupPrompt is set, this always reports false.
        if (this.startupPrompt) {
            return false;
        }
        // The rectangle runs from the anchor's position to position plus data[6] and data[7]. An
        // anchor at (100, 200) with 300 and 150 spans x 100–400 and y 200–350. A previous tap at
        // (150, 250) falls inside and gives false. The test uses the previous tap, not the live
        // pointer.
        if (GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), this.anchor.getX(),
                              this.anchor.getY(), this.anchor.data[6] + this.anchor.getX(),
                              this.anchor.data[7] + this.anchor.getY())) {
            return false;
        }
        return true;
    }
}
