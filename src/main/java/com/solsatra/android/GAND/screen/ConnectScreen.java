/*
 * Gates opening the online web portal on network availability, and shows a fading error with a
 * settings shortcut when the check fails. onHit drives it: cases 5 and 6 test connectivity, then
 * either call showError or set the portal language and open its URL, while case 2 opens device
 * settings. showError and both success paths end in updateButtons, which swaps widgets 2, 3 and 5
 * against 4 and 6 depending on whether label 8 is visible. update counts the timer field down to
 * fade label 8 in, and onBack and releaseFrames copy the download link into label 1 through
 * playMusic.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;
import com.solsatra.online.portal.WebPortal;

public final class ConnectScreen extends GroupNode {
    /**
     * Set true by resume and not cleared anywhere in this class; it is public and static so other
     * code can read it.
     */
    public static boolean shown;
    /**
     * Remaining fade time; showError sets it to 510 and update subtracts each frame's delta until
     * it reaches 0.
     */
    private int timer;

    public ConnectScreen(int id, short[][] data) {
        super(id, data);
        markLocked();
        setFrozen();
    }

    /**
     * Activates label 8 with the given text index and restarts the fade at 510, so the label
     * starts fully transparent. The buttons are refreshed afterwards because updateButtons reads
     * label 8's visibility.
     */
    private void showError(int i) {
        TextLabel label = getLabel(8);
        label.setActive(true);
        label.setIndexText(i);
        this.timer = 510;
        updateButtons();
    }

    /**
     * Widgets 2, 3 and 5 follow label 8's visibility and widgets 4 and 6 take the opposite state,
     * so only one of the two sets is active at a time.
     */
    private void updateButtons() {
        boolean isVisible = getLabel(8).isVisible();
        getWidget(3).setActive(isVisible);
        getWidget(2).setActive(isVisible);
        getWidget(5).setActive(isVisible);
        getWidget(4).setActive(!isVisible);
        getWidget(6).setActive(!isVisible);
    }

    public static ConnectScreen getInstance() {
        return (ConnectScreen) ScreenManager.getScreen(105);
    }

    /**
     * Writes the download link into label 1 when one exists; otherwise label 1 keeps its previous
     * text.
     */
    private void playMusic() {
        if (OnlineManager.hasDownloadLink()) {
            getLabel(1).setText(OnlineManager.getDownloadLink());
        }
    }

    @Override
    public void resume() {
        super.resume();
        com.solsatra.android.GAND.state.GameScreen2.getInstance().inputLocked = true;
        ScreenManager.setDemoMode(false);
        shown = true;
    }

    @Override
    public void onHit(int i) {
        switch (i) {
            case 2:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                // With updateWifiOnly set, only Wi-Fi settings are offered; otherwise the general
                // settings open.
                if (OnlineManager.isUpdateWifiOnly()) {
                    GeomUtil.openWifiSettings();
                } else {
                    GeomUtil.openSettings();
                }
                // Hides the error label after sending the user to settings, so updateButtons
                // switches back to widgets 4 and 6.
                getLabel(8).setActive(false);
                updateButtons();
                return;
            case 3:
            case 4:
                StatsReporter.trackSectionEvent(274647, 238556);
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                // Cases 3 and 4 are handled identically: one tracked event, the click sound at
                // half the screen width, then resume.
                resume();
                return;
            case 5:
            case 6:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                // Fetched before the connectivity checks but used only on the success path, to
                // hide the error.
                TextLabel label = getLabel(8);
                // With updateWifiOnly, only Wi-Fi counts; otherwise mobile or Wi-Fi will do. A
                // failure returns before tracking, so the portal never opens offline.
                if (OnlineManager.isUpdateWifiOnly()) {
                    if (!GeomUtil.isWifiConnected()) {
                        showError(16706);
                        return;
                    }
                } else if (!(GeomUtil.isMobileConnected() || GeomUtil.isWifiConnected())) {
                    showError(16707);
                    return;
                }
                StatsReporter.trackSectionEvent(274647, 274649);
                // Language 5 bypasses languageCodeFor and is sent as "br"; every other value goes
                // through that mapping.
                if (TextManager.language == 5) {
                    WebPortal.setLanguage("br");
                } else {
                    WebPortal.setLanguage(GeomUtil.languageCodeFor(TextManager.language));
                }
                WebPortal.open(WebPortal.getUrl());
                label.setActive(false);
                updateButtons();
                return;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public void onBack() {
        ScreenManager.getInstance().updateVisible();
        ScreenManager.getInstance().updateOverlays();
        this.lockInput();
        super.onBack();
        // Clears any error left from an earlier showing and repaints label 1 from the currently
        // stored download link.
        getLabel(8).setActive(false);
        this.playMusic();
    }

    @Override
    public boolean onTouchMove(float x, float y) {
        // Consumes drag events without forwarding them to the parent, unlike touch down and touch
        // up.
        return true;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        return true;
    }

    @Override
    public void update(int delta, int parentX, int parentY) {
        super.update(delta, parentX, parentY);
        // fades the error label in while the timer runs down
        if (this.timer > 0) {
            this.timer -= delta;
            if (this.timer < 0) {
                this.timer = 0;
            }
            // With timer at 510 the alpha is 255 - 255 = 0; after a delta of 110 the timer is 400
            // and the alpha is 55. The clamp to 0 makes the last pass set the alpha to exactly
            // 255, after which this block stops running.
            getLabel(8).setAlpha(255 - (this.timer / 2));
        }
    }

    @Override
    public void releaseFrames() {
        super.releaseFrames();
        // The link is loaded first so that playMusic writes the freshly loaded value.
        OnlineManager.loadDownloadLink();
        this.playMusic();
    }
}
