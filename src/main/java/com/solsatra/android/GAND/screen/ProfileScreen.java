/*
 * A sound-control panel whose sized view 1 is also the area used by isPointerOutside. Actions 3
 * and 4 close the panel, and 3 then plays OptionsScreen2. Action 5 enters scene 0. Actions 6 and 7
 * each play a sound and open one of two links built for the current language. Before opening, they
 * pass the user's age and gender when known. Offline, they show item dialog 16739 instead.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.GLLib;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.wrapper.AppContext;

public final class ProfileScreen extends SoundControlPanel {
    /**
     * Cached once in the constructor. isPointerOutside adds its data[6] and data[7] to its X and Y
     * to get the far edges.
     */
    private SizedView panel;

    public ProfileScreen(int index, short[][] def) {
        super(index, def);
        panel = getSizedView(1);
        setEffects(-1, 75);
        markLocked();
        setFrozen();
    }

    public static ProfileScreen getProfileScreen() {
        return (ProfileScreen) ScreenManager.getScreen(92);
    }

    @Override
    public final void onHit(int action) {
        int lang = TextManager.getCurrentLang();
        // Language 20 is turned into 4 before the code for the link is looked up.
        if (lang == 20) lang = 4;

        switch (action) {
            case 3:
                resume();
                OptionsScreen2.getInstance().play(true);
                break;
            case 4:
                resume();
                break;
            case 5:
                StartScene.getInstance().enterScene(0);
                break;
            case 6: {
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                if (!GeomUtil.isNetworkConnected()) {
                    ItemDialog.withItemId(16739).onBack();
                    break;
                }
                int age = OnlineManager.getAge();
                // Age and gender are passed only for a positive age. Otherwise AppContext keeps
                // whatever it held before.
                if (age > 0) {
                    AppContext.setUserAge("" + age);
                    AppContext.setUserGender(OnlineManager.isMale() ? "male" : "female");
                }
                GLLib.openUrl(AppContext.buildPrimaryLink(GLLib.getLanguageCode(lang)));
                break;
            }
            // Identical to action 6 except that the secondary link is built.
            case 7: {
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                if (!GeomUtil.isNetworkConnected()) {
                    ItemDialog.withItemId(16739).onBack();
                    break;
                }
                int age = OnlineManager.getAge();
                if (age > 0) {
                    AppContext.setUserAge("" + age);
                    AppContext.setUserGender(OnlineManager.isMale() ? "male" : "female");
                }
                GLLib.openUrl(AppContext.buildSecondaryLink(GLLib.getLanguageCode(lang)));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onSuspend() {
        // Input is locked before the base onSuspend runs.
        lockInput();
        super.onSuspend();
    }

    @Override
    public final boolean isPointerOutside() {
        // Tests the previous tap, not the active pointer. A panel at (100, 50) with data[6] = 300
        // and data[7] = 200 spans x 100 to 400 and y 50 to 250. A tap at (450, 80) therefore
        // counts as outside.
        return !GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(),
            panel.getX(), panel.getY(), panel.data[6] + panel.getX(), panel.data[7] + panel.getY());
    }
}
