/*
 * Buttons 2 and 3 check the network first. They then open the social share page when a download
 * URL exists, or post a toast otherwise. Without the needed connection, label 7 shows a notice
 * that fades in, and button 4 opens the Wi-Fi settings. Label 1 shows the download link from
 * OnlineManager, refreshed in onBack and after releaseFrames loads it. Every touch handler here
 * returns true.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.social.share.SocialShare;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.GLLib;

public final class ToastScreen extends GroupNode {

    /**
     * Counts down by each update's elapsed value, from 510 to 0, and drives label 7's fade-in.
     */
    private int countdown;

    public ToastScreen(final int id, final short[][] data) {
        super(id, data);
        this.setFrozen();
    }

    private void showNotice(final int textId) {
        final TextLabel label = this.getLabel(7);
        // The label is activated before updateButtons, which reads its visibility to choose the
        // buttons.
        label.setActive(true);
        label.setIndexText(textId);
        this.countdown = 510;
        this.updateButtons();
    }

    private void updateButtons() {
        // With the notice visible, buttons 4 and 2 are shown and button 3 is hidden; with it
        // hidden, only button 3 is shown.
        final boolean visible = this.getLabel(7).isVisible();
        this.getButton(4).setActive(visible);
        this.getButton(2).setActive(visible);
        this.getButton(3).setActive(!visible);
    }

    private void updateAvatar() {
        if (OnlineManager.hasDownloadLink()) {
            this.getLabel(1).setText(OnlineManager.getDownloadLink());
        }
    }

    public static ToastScreen getInstance() {
        return (ToastScreen) ScreenManager.getScreen(85);
    }

    @Override
    public final void onHit(final int buttonId) {
        switch (buttonId) {
            case 2:
            case 3: {
                final TextLabel label = this.getLabel(7);
                // When isUpdateWifiOnly, Wi-Fi is required. Otherwise either a mobile or a Wi-Fi
                // connection is enough.
                if (OnlineManager.isUpdateWifiOnly()) {
                    if (!GeomUtil.isWifiConnected()) {
                        this.showNotice(16706);
                        break;
                    }
                } else if (!GeomUtil.isMobileConnected() && !GeomUtil.isWifiConnected()) {
                    this.showNotice(16707);
                    break;
                }
                if (OnlineManager.hasDownloadUrl()) {
                    StatsReporter.trackSectionEvent(274648, 274649);
                    // Language 5 uses "br" rather than the code languageCodeFor returns.
                    if (TextManager.language == 5) {
                        SocialShare.setLanguage("br");
                    } else {
                        SocialShare.setLanguage(GeomUtil.languageCodeFor(TextManager.language));
                    }
                    SocialShare.open(SocialShare.getDefaultPage());
                } else {
                    GLLib.postCommand("Show_Toast_" + TextManager.getText(79));
                }
                // Reached only after the connection check passed, so the notice is hidden and
                // button 3 comes back.
                label.setActive(false);
                this.updateButtons();
                break;
            }
            case 4:
                GeomUtil.openWifiSettings();
                this.getLabel(7).setActive(false);
                this.updateButtons();
                break;
        }
    }

    @Override
    public final boolean onTouchDown(final float x, final float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final void onBack() {
        ScreenManager.getInstance().updateVisible();
        ScreenManager.getInstance().updateOverlays();
        this.lockInput();
        super.onBack();
        this.getLabel(7).setActive(false);
        this.updateAvatar();
    }

    @Override
    public final boolean onTouchMove(final float x, final float y) {
        return true;
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        super.onTouchUp(x, y);
        return true;
    }

    @Override
    public final void update(final int elapsed, final int parentX, final int parentY) {
        super.update(elapsed, parentX, parentY);
        if (this.countdown > 0) {
            this.countdown -= elapsed;
            if (this.countdown < 0) {
                this.countdown = 0;
            }
            // Alpha rises as the countdown falls: 510 gives 0, 200 gives 155 and 0 gives the full
            // 255. Once the countdown is 0, this block stops running.
            this.getLabel(7).setAlpha(255 - this.countdown / 2);
        }
    }

    @Override
    public final void releaseFrames() {
        super.releaseFrames();
        // The link is loaded first so updateAvatar can read it; updateAvatar leaves label 1
        // unchanged when there is no link.
        OnlineManager.loadDownloadLink();
        this.updateAvatar();
    }

}
