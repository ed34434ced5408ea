/*
 * Routes button hits to the LevelScreen that the current city's player character holds as
 * skipModel. Id 2 calls markFinished. Ids 11 and 12 play sound 86 at the horizontal screen center,
 * then turn fast mode off or on. Every other id does nothing.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.gllib.GLLib;

/**
 * OptionsMenu — buttons acting on the player's current LevelScreen.
 */
public final class OptionsMenu extends GroupNode {

    // =========================================================================
    // Constructor
    // =========================================================================

    public OptionsMenu(int id, short[][] c) {
        super(id, c);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    public static OptionsMenu getInstance() {
        return (OptionsMenu) ScreenManager.getScreen(41);
    }

    // =========================================================================
    // hit — button dispatch
    // =========================================================================

    @Override
    public final void onHit(int id) {
        // A hit id of -1 returns before the level lookup, so nothing is read or changed for it.
        if (id == -1) return;

        // Looked up again on each hit, so the buttons act on whichever LevelScreen the current
        // city's player character holds at that moment.
        LevelScreen level = CityManager.getInstance().currentCity.playerCharacter.skipModel;

        switch (id) {
            case 2:
                level.markFinished();
                break;

            // -- Fast mode off ------------------------------------------------
            case 11:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                level.setFastMode(false);
                break;

            // -- Fast mode on -------------------------------------------------
            case 12:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                level.setFastMode(true);
                break;

            default:
                break;
        }
    }
}
