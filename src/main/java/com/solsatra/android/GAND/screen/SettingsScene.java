/*
 * Shows five notification toggles whose states are stored in NotificationManager, each mirrored by
 * one boolean field. onSuspend reloads all five fields and their toggle visuals from
 * NotificationManager. onHit flips one field, updates its toggle and writes the value back. Every
 * hit and every resume calls SaveManager.markDirty(10). onLanguageChanged realigns the toggles and
 * their labels horizontally.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.gllib.GLLib;

/**
 * SettingsScene — the settings panel with five toggles stored in NotificationManager.
 *
 * <p>Extends {@link SoundControlPanel}.
 */
public final class SettingsScene extends SoundControlPanel {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    /** State of toggle 11 (daily setting). */
    private boolean sfxEnabled = true;

    /** State of toggle 9 (mini-game setting). */
    private boolean musicEnabled = true;

    /** State of toggle 5 (building setting). */
    private boolean vibrationEnabled = true;

    /** State of toggle 7 (resource setting). */
    private boolean hintsEnabled = true;

    /** State of toggle 13 (online setting). */
    private boolean extraEnabled = true;

    // =========================================================================
    // Constructor
    // =========================================================================

    public SettingsScene(int id, short[][] c) {
        super(id, c);
        // apply fade effect (start=-1, end=75)
        setEffects(-1, 75);
        markLocked();
        setFrozen();
    }

    // =========================================================================
    // static accessor
    // =========================================================================

    public static SettingsScene getInstance() {
        return (SettingsScene) ScreenManager.getScreen(118);
    }

    // =========================================================================
    // resume
    // =========================================================================

    @Override
    public final void resume() {
        // The flag is set before super.resume on every resume, including the ones reached through
        // ids 2 and 3 in onHit.
        SaveManager.markDirty(10);
        super.resume();
    }

    // =========================================================================
    // hit — dispatch on button ID
    // =========================================================================

    @Override
    public final void onHit(int id) {
        switch (id) {
            // Id 2 resumes this panel and then calls play(true) on OptionsScreen2; id 3 only
            // resumes.
            case 2:
            	resume();
            	OptionsScreen2.getInstance().play(true);
                break;

            case 3:
                resume();
                break;

            // -- building toggle -----------------------------
            case 5:
                // Each toggle case follows one pattern: play sound 86 at the horizontal screen
                // center, flip the field, show the new state with setAltFocus on the child of the
                // same id, then write it to NotificationManager. For example, a hit on 5 while
                // vibrationEnabled is true makes it false and calls setBuildingEnabled(false).
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                vibrationEnabled = !vibrationEnabled;

                getChildAsJ(5).setAltFocus(vibrationEnabled);
                NotificationManager.setBuildingEnabled(vibrationEnabled);
                break;

            // -- resource toggle -----------------------------
            case 7:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                hintsEnabled = !hintsEnabled;

                getChildAsJ(7).setAltFocus(hintsEnabled);

                NotificationManager.setResourceEnabled(hintsEnabled);
                break;

            // -- mini-game toggle -----------------------------
            case 9:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                musicEnabled = !musicEnabled;

                getChildAsJ(9).setAltFocus(musicEnabled);

                NotificationManager.setMiniGameEnabled(musicEnabled);
                break;

            // -- daily toggle -----------------------------
            case 11:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                sfxEnabled = !sfxEnabled;

                getChildAsJ(11).setAltFocus(sfxEnabled);

                NotificationManager.setDailyEnabled(sfxEnabled);
                break;

            // -- online toggle -----------------------------
            case 13:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                extraEnabled = !extraEnabled;

                getChildAsJ(13).setAltFocus(extraEnabled);

                NotificationManager.setOnlineEnabled(extraEnabled);
                break;
            default:
                break;
        }
        // Runs for every id, including ids that no case handles. For ids 2 and 3 it repeats the
        // markDirty that resume has already done.
        SaveManager.markDirty(10);
    }

    // =========================================================================
    // GroupNode / Widget overrides
    // =========================================================================

    /** Reloads the toggle states from NotificationManager. */
    @Override
    public final void onSuspend() {
        // The fields start as true but are replaced here with the stored values, so the toggles
        // match NotificationManager each time onSuspend runs.
        this.lockInput();
        sfxEnabled = NotificationManager.isDailyEnabled();
        getChildAsJ(11).setAltFocus(sfxEnabled);

        musicEnabled = NotificationManager.isMiniGameEnabled();
        getChildAsJ(9).setAltFocus(musicEnabled);

        vibrationEnabled = NotificationManager.isBuildingEnabled();
        getChildAsJ(5).setAltFocus(vibrationEnabled);

        hintsEnabled = NotificationManager.isResourceEnabled();
        getChildAsJ(7).setAltFocus(hintsEnabled);

        extraEnabled = NotificationManager.isOnlineEnabled();
        getChildAsJ(13).setAltFocus(extraEnabled);
    }

    @Override
    public final boolean isPointerOutside() {
        // Always false, whatever the pointer position.
        return false;
    }

    // =========================================================================
    // onLanguageChanged — align the toggles and their labels
    // =========================================================================

    /**
     * Centers toggle 5 on child[0], aligns the other toggles with it, and
     * places the text labels relative to the toggles' right edge.
     */
    @Override
    public final void onLanguageChanged() {
        AnimatedSprite anchor = getChildAsM(0);
        // The anchor's center x. For example, x 100 and width 200 give 200.
        int anchorCenterX = anchor.getX() + anchor.getHeight() / 2;

        // Toggle 5's offset is anchorCenterX minus half its getHeight minus
        // GameConfig.saveVersion. For example, anchorCenterX 200 and getHeight 60 give 170 minus
        // saveVersion.
        TextItemSprite optLen = getChildAsJ(5);
        optLen.setOffsetX(anchorCenterX - optLen.getHeight() / 2 - GameConfig.saveVersion);

        // These four read toggle 5's getX after its offset is set above, so that setOffsetX call
        // has to stay before them.
        getChildAsJ(11).setOffsetX(optLen.getX());
        getChildAsJ(9).setOffsetX(optLen.getX());
        getChildAsJ(13).setOffsetX(optLen.getX());
        getChildAsJ(7).setOffsetX(optLen.getX());

        // For example, x 170 and getHeight 60 give a right edge of 230, and every label below gets
        // 230 minus GameConfig.lastSavedSlot, so all five labels share one x.
        int right = optLen.getX() + optLen.getHeight();

        // Labels placed relative to the toggles' right edge
        getTextLabel(4).setOffsetX(right - GameConfig.lastSavedSlot);
        getTextLabel(10).setOffsetX(right - GameConfig.lastSavedSlot);
        getTextLabel(8).setOffsetX(right - GameConfig.lastSavedSlot);
        getTextLabel(12).setOffsetX(right - GameConfig.lastSavedSlot);

        getTextLabel(6).setOffsetX(right - GameConfig.lastSavedSlot);
    }
}
