/*
 * Shows a start screen with a scrolling list of 297 text entries and background sound. enterScene
 * first activates the options, profile and shop screens, then opens this scene, locks input and
 * refills the list. Drags on either pointer set the list's scroll speed, and all three touch
 * handlers report the touch as handled. Hitting button 1 calls resume, which closes the options
 * screen and the profile or shop screen chosen by mode, then mutes channel 0.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.sound.SoundEngine;
import com.solsatra.android.GAND.accident.InputManager;

import java.util.ArrayList;

public final class StartScene extends GroupNode {
    private int mode;

    public StartScene(int id, short[][] data) {
        super(id, data);
        // The scene is locked and frozen as soon as it is constructed.
        markLocked();
        setFrozen();
    }

    public static StartScene getInstance() {
        return (StartScene) ScreenManager.getScreen(131);
    }

    @Override
    public final void resume() {
        super.resume();
        OptionsScreen2.getInstance().exitScene(true);
        // enterScene always sets mode to 0, so the profile screen is the one closed.
        if (mode == 0) {
            ProfileScreen.getProfileScreen().exitScene(true);
        } else if (mode == 1) {
            ShopScreen2.getInstance().exitScene(true);
        }
        SoundManager.muteChannel(0);
    }

    @Override
    public final void onHit(int id) {
        switch (id) {
            case 1:
                this.resume();
                break;

            default:
        }
    }

    public final void enterScene(int startId) {
        OptionsScreen2.getInstance().activate(true, false);
        ProfileScreen.getProfileScreen().activate(true, false);
        ShopScreen2.getInstance().activate(true, false);
        AdsRewardManager.getInstance();
        super.onBack();
        lockInput();
        // Child 2 is cast to ScrollList, so that child has to be one.
        ScrollList mainScroll = (ScrollList) this.children[2];
        int i;
        switch (0) {
            case 0:
                // The list is created on the first entry and cleared on later ones, so entries
                // never pile up.
                if (mainScroll.items == null) {
                    mainScroll.items = new ArrayList<>();
                } else {
                    mainScroll.items.clear();
                }

                // 297 consecutive text ids starting at 26624
                i = 0;

                while (i < 297) {
                    mainScroll.items.add(Integer.valueOf(i + 26624));
                    ++i;
                }

                mainScroll.loadItems();
                break;
            default:
                break;
        }
        this.mode = 0;
        // The volume scales sfxVolume by 100.
        SoundEngine.startPlayback(0, 0, (int) (100.0F * SoundManager.sfxVolume), 1, false, 500, 0);
    }


    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        ScrollList mainScroll = (ScrollList) children[2];

        // A drag on the first pointer, or on the second one while the aux pointer is active, sets
        // the speed from the input's vertical delta and holds it for a delay of 3000.
        if (PointerInput.isPointerDragged(0)
                || (PointerInput.isAuxPointerActive() && PointerInput.isPointerDragged(1))) {
            mainScroll.speed = InputManager.getDeltaY();
            mainScroll.delay = 3000;
        }

        super.onTouchMove(x, y);
        return true;
    }


    @Override
    public final boolean onTouchUp(float x, float y) {
        // The result of the superclass is ignored, so touches never pass through this scene.
        super.onTouchUp(x, y);
        return true;
    }
}
