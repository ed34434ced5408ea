/*
 * Main HUD menu (screen 33) holding the quest, store, options, discount and launch buttons.
 * Opening is tracked by openCount together with entered: onBack opens it once while it is entered
 * and no offline store runs, resume closes it, and onLeave and onEnter2 close and reopen it while
 * openCount stays. refreshAll picks the active buttons from showMain, showExtras, the visible
 * quests and whether the city is paused, and update refreshes the timers each frame. Every button
 * hit raises a static counter that updateLaunchButtons compares with a threshold, which config can
 * override, to show badge sprite 17.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.GloftLB2P.IgpBridge;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.callbacks.Callback;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.wrapper.ConfigValues;
import com.solsatra.gllib.GLLib;
import com.solsatra.igp.launch.IgpLauncher;

import java.util.ArrayList;

public final class MainMenu
        extends GroupNode
        implements Callback {
    public static boolean exitPending = false;
    /**
     * Set to true by draw whenever a touch is passed on; nothing in this class sets it back to
     * false.
     */
    public static boolean touchPressed = false;
    /**
     * Any hit sets launchArmed and resets launchFrames to 0, so the threshold check runs once, on
     * the first frame after a hit. launchCounter counts hits, and launchThreshold starts at 3.
     */
    private static boolean launchArmed = false;
    private static int launchCounter = 0;
    private static int launchFrames = 0;
    private static int launchThreshold = 3;
    /**
     * True while the screen is entered; onLeave clears it and onEnter2 sets it.
     */
    private boolean entered = true;
    /**
     * Set by onOpen when the catalog index is ready; it gates the catalog timer widgets in update.
     */
    boolean showInfo = false;
    private boolean showExtras = true;
    private boolean showMain = true;
    public boolean refreshPending = false;
    /**
     * 0 while closed and 1 once onBack has opened the menu; resume sets it back to 0.
     */
    private int openCount = 0;


    public MainMenu(int i, short[][] data) {
        super(i, data);
        EmptyWidget[] screenTabs = {getEmptyWidget(9),
                getEmptyWidget(10),
                getEmptyWidget(11)};
    }

    public static MainMenu getInstance() {
        return (MainMenu) ScreenManager.getScreen(33);
    }

    /**
     * In tutorial mode or while the city is paused, the launch button and badge are hidden (only
     * if running) and nothing else changes. Otherwise the badge is hidden whenever the menu or
     * button 8 is not visible.
     */
    private void updateLaunchButtons() {
        if (QuestManager.getTutorialMode() || CityManager.getInstance().currentCity.paused) {
            if (running) {
                getTextItem(8).setActive(false);
                getSprite(17).setActive(false);
            }
            return;
        }

        TextItemSprite launchButton = getTextItem(8);
        AnimatedSprite m1 = getSprite(17);
        boolean flag = getInstance().isVisible() && getInstance().getTextItem(8).isVisible();
        if (!flag) {
            m1.setActive(false);
        }
        //Update Startcounts for iGP
        if(GLLib.isIgpSupported()){
            launchButton.setActive(showExtras);
            // Counts frames since the last hit, so the check below runs only on the frame where
            // the count reaches 1, and only once some hit has armed it.
            launchFrames++;
            if (launchFrames == 1 && launchArmed) {
                if(ConfigValues.get("launch") != null && !ConfigValues.get("launch").isEmpty()){
                    // A non-empty launch config value replaces the threshold; Integer.valueOf
                    // throws NumberFormatException if the value is not a number.
                    launchThreshold = Integer.valueOf(ConfigValues.get("launch"));
                    GLLib.debugLog("launchIGP..."+launchThreshold);
                }
                // With threshold 3 and the button visible, the third hit shows the badge and
                // resets the counter to 0; the hit after that makes the counter 1 and hides the
                // badge.
                if (launchCounter >= launchThreshold && flag){
                    m1.setActive(true);
                    launchCounter = 0;
                }
                else {
                    m1.setActive(false);
                }
            }
        }
    }

    /**
     * Registers for input, starts running and syncs the discount widgets; the catalog info is
     * turned on only when the index is ready and the menu is running.
     */
    private void onOpen() {
        InputManager.addListener(this);
        setRunningState(true);
        refreshPanels();
        if (CatalogIndex.getInstance().ready && running) {
            showInfo = true;
        }
    }

    /**
     * Calls GroupNode's resume directly, because this class's resume calls onClose and would loop
     * back here. It then stops the main button pulsing, resumes the quest screen and the popup if
     * they are running, and calls slide(false, true) on the slide menu.
     */
    private void onClose() {
        super.resume();
        getTextItem(1).setPulsing(false);

        if (QuestScreen.getInstance().running) {
            QuestScreen.getInstance().resume();
        }
        SlideMenuScreen.getInstance().slide(false, true);
        if (AnimatedPopup.getInstance().running) {
            AnimatedPopup.getInstance().resume();
        }

    }

    /**
     * Each of these setters applies its change at once through refreshAll.
     */
    public final void setShowMain(boolean flag) {
        showMain = flag;
        refreshAll();
    }

    public final void setShowExtras(boolean flag) {
        showExtras = flag;
        refreshAll();
    }

    public final void setAllVisible(boolean flag) {
        showMain = flag;
        showExtras = flag;
        refreshAll();
    }

    public final void setUnused(boolean flag) {
    }

    /**
     * Closes only when opened and entered; openCount goes back to 0 so that a later onBack can
     * open the menu again.
     */
    @Override
    public final void resume() {
        if (openCount > 0 && entered) {
            openCount = 0;
            onClose();
        }
    }

    /**
     * -1 means no hit. Every other id, including those without a case, fires quest event 219 with
     * the amount of resource 1 and counts toward the launch badge.
     */
    @Override
    public final void onHit(int i) {
        if (i != -1) {
            QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));
            launchCounter++;
            launchFrames = 0;
            launchArmed = true;
            switch (i) {
                case 0: // '\0'
                    // State 0 or 3 plays sound 26 and calls slide(true, false); state 1 or 2 plays
                    // sound 27 and calls slide(false, false). Both sounds are placed at mid screen
                    // (width >> 1).
                    SlideMenuScreen slideMenu = SlideMenuScreen.getInstance();
                    switch (slideMenu.slideState) {
                        case 0: // '\0'
                        case 3: // '\003'
                            SoundManager.playSound(26, GLLib.getScreenWidth() >> 1);
                            slideMenu.slide(true, false);
                            break;

                        case 1: // '\001'
                        case 2: // '\002'
                            SoundManager.playSound(27, GLLib.getScreenWidth() >> 1);
                            slideMenu.slide(false, false);
                            break;
                    }
                    break;

                case 1: // '\001'

                    // With the overlay on, the home city's current screen is cast to GameViewState
                    // (a ClassCastException for any other type), a drag starts on it, and this
                    // menu becomes the controller. Otherwise the offline store opens, at item 7
                    // with a hint once quest 11 has started, or else at pointer 1's id, using 0
                    // when that id is -1.
                    if (RenderLayers.isOverlayEnabled()) {

                        ((com.solsatra.android.GAND.scene.GameViewState) CityManager.getInstance().homeCity.currentScreen).startDragAt(true);
                        ScreenManager.getInstance().controller = this;
                        selectPage(0, 1);
                    } else {


                        if (QuestManager.getInstance().getQuestById(11).started) {

                            OfflineStoreScreen.getInstance().openWithItem(7, true);
                            HintOverlay.getInstance().resume();
                        } else {
                            OfflineStoreScreen.getInstance().onOpen(getPointerId(1) == -1 ? 0 : getPointerId(1));
                        }
                        QuestManager.getInstance().dispatchEvent(0x71, 0, 0, 0, 0);
                        StatsReporter.trackSectionEvent(231680,123359);
                    }

                    break;

                case 2: // '\002'
                    // The options screen only opens when no offline store is running.
                    if (!OfflineStoreScreen.getInstance().running) {
                        OptionsScreen2.getInstance().onBack();
                    }
                    break;

                case 7: // '\007'
                    SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                    TextItemSprite button = getTextItem(7);
                    button.computeBounds(GeomUtil.tmpInts);
                    // Entries 2 and 0 of the computed bounds give the width: bounds 100 to 160
                    // give a half width of 30, so a button at x 130 places the popup at x 100.
                    int halfWidth = (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0]) / 2;
                    ItemDescription description = ItemDescription.getInstance();
                    description.onBack();
                    description.setOffsetX(button.getX() - halfWidth);
                    description.setOffsetY(button.getY());
                    // Mode 2 keeps the two ids passed here as the title and body.
                    description.setEntry(16719, 16720, 2, false);
                    break;

                case 8: // '\b'
                    // With iGP supported, a launch starts only if none is already running, and
                    // language 20 is passed as 4. Without iGP support, the item dialog for 16739
                    // opens instead.
                    if (GLLib.isIgpSupported()) {
                        if (!IgpLauncher.isRunning()) {
                            int language = TextManager.getLanguage();
                            IgpBridge.prepare();
                            IgpLauncher.launch(language == 20 ? 4 : language, false);
                        }
                        break;
                    }
                    ItemDialog.withItemId(16739).onBack();
                    break;
            }
        }
    }

    /**
     * openCount goes from 0 to 1 only when entered and no offline store runs; the refresh and
     * label 16's text happen on every call.
     */
    @Override
    public final void onBack() {
        if (openCount == 0 && entered && !OfflineStoreScreen.getInstance().running) {
            openCount++;
            onOpen();
        }
        refreshAll();
        getLabel(16).setIndexText(16643);
    }

    @Override
    public final void onResult(Object result) {
        // A null result queues the purchase screen launch.
        IapMenuLayer dialog = IapMenuLayer.getInstance();
        if (result == null) {
            ScreenManager.getInstance().queueLaunch(PurchaseScreen.getInstance());
        } else if (result == null) {
            dialog.currentTab = 0;
            dialog.onBack();
            StatsReporter.trackSectionEvent(231680,111829);
        } else if (result == null) {
            dialog.currentTab = 1;
            dialog.onBack();
            StatsReporter.trackSectionEvent(231680,111829);
        }
    }

    @Override
    public final void update(int i, int j, int k) {
        super.update(i, j, k);
        // While refreshPending stays true and the menu runs, refreshAll runs every frame.
        if (refreshPending && running) {
            refreshAll();
        }
        updateLaunchButtons();
        if (TimedDiscount.isDiscountActive()) {
            getLabel(6).setText(TextManager.formatDuration(TimedDiscount.getRemainingTime()));
        }
        // The catalog widgets need showInfo and a visible main button; sprite 14 and timer label
        // 15 also need the catalog not to be expired, and the timer text is only formatted while
        // flag holds.
        boolean flag = showInfo && getTextItem(1).isVisible();
        getSprite(13).setActive(flag);
        getSprite(14).setActive(flag && !CatalogIndex.getInstance().isExpired());
        TextLabel timerLabel = getLabel(15);
        timerLabel.setActive(flag && !CatalogIndex.getInstance().isExpired());
        getLabel(16).setActive(flag);
        if (flag) {
            timerLabel.setText(TextManager.formatDuration(CatalogIndex.getInstance().getRemainingTime()));
        }
    }

    @Override
    public final void onSuspend() {
        refreshAll();
    }

    @Override
    public final void onEnter2() {
        // Reopens when the menu was left while open, then marks it entered and resumes the visible
        // layers.
        if (!entered && openCount > 0) {
            onOpen();
        }
        entered = true;
        LayerManager.getInstance().resumeVisible();
        refreshAll();
    }

    @Override
    public final void onLeave() {
        // Closes without resetting openCount, so onEnter2 can reopen the menu later.
        if (entered && openCount > 0) {
            onClose();
        }
        LayerManager.getInstance().pauseVisible();
        entered = false;
    }

    @Override
    public final void update() {
        // Feeds pointer 0's id into onHit every frame before GroupNode's update; an id of -1 does
        // nothing.
        onHit(getPointerId(0));
        super.update();
    }

    /**
     * The quest button uses images 748 and 749 when extras are shown and some visible quest has
     * every objective done, else 1 and 2. Quests are scanned from last to first, stopping at the
     * first one that is done.
     */
    public final void refreshButtons() {
        if (!running) {
            return;
        }
        TextItemSprite questButton = getTextItem(0);
        boolean flag = false;
        ArrayList<Quest> quests = QuestManager.getInstance().getVisibleQuests();
        if (showExtras) {
            for (int i = quests.size() - 1; i >= 0; i--) {
                if (quests.get(i).allObjectivesDone()) {
                    flag = true;
                    break;
                }
            }

        }
        if (flag) {
            questButton.setPrimaryIndex(748); // in quest menu btn
            questButton.setHighlightImageId(749);
        } else {
            questButton.setPrimaryIndex(1); // in quest menu btn

            questButton.setHighlightImageId(2);

        }
    }

    /**
     * buildQuestIcons runs before and after the update, even when the menu is not running. The
     * quest, options and badge widgets are only touched while the city is not paused, so they keep
     * their last state during a pause; the main button always follows showMain.
     */
    public final void refreshAll() {
        SlideMenuScreen.getInstance().buildQuestIcons();
        if (running) {
            boolean flag = QuestManager.getInstance().getVisibleQuests().size() > 0;
            TextItemSprite questButton = getTextItem(0);
            AnimatedSprite m1 = getSprite(3);
            TextItemSprite mainButton = getTextItem(1);
            TextItemSprite optionsButton = getTextItem(2);
            if (!CityManager.getInstance().currentCity.paused) {
                refreshButtons();
                questButton.setActive(flag && showExtras);
                optionsButton.setActive(showExtras);
                m1.setActive(flag && showExtras);
                updateLaunchButtons();
            }
            mainButton.setActive(showMain);
            if (refreshPending) {
                SlideMenuScreen.getInstance().slide(true, true);
            }
        }
        SlideMenuScreen.getInstance().buildQuestIcons();
    }

    /**
     * Discount button 7, label 6 and sprite 5 are shown only while a timed discount runs.
     */
    public final void refreshPanels() {
        getTextItem(7).setActive(TimedDiscount.isDiscountActive());
        getLabel(6).setActive(TimedDiscount.isDiscountActive());
        getSprite(5).setActive(TimedDiscount.isDiscountActive());
    }

    @Override
    public final boolean draw(float x, float y) {
        // touches are not passed on while the camera is dragged with tutorial and foliage sway on
        if(!GameConfig.tutorialEnabled ||!DeviceProfile.foliageSwayEnabled || !CameraController.getDragging()){
            touchPressed = true;
            super.draw(x, y);
        }
        // Returns false whether or not the touch was passed on.
        return false;
    }

}
