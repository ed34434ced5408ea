/*
 * Drives the main gameplay state. The first time onEnter runs it sets up quests, daily rewards and
 * city news, and on every entry it rebuilds the menu stack and input listeners. update advances
 * the gameplay managers each tick and rolls random accidents, and onExit returns to the home city
 * and closes the HUD. Static flags let other classes request a reward popup or a one-shot sound
 * stop, and hold the disclaimer state that is persisted through AppContext.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.notice.Notice;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierGroupBase;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.CityNewsMenu;
import com.solsatra.android.GAND.screen.DailyBonusPanel;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.RewardPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.SlideMenuScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class GameScreen extends GameState {
    private static GameScreen instance;
    /**
     * Defaults to true; ScreenFactory overwrites it from storage through loadDisclaimerStatus.
     */
    public static boolean disclaimerShown;
    /**
     * Set elsewhere to ask update to stop all sounds once; update clears it before stopping.
     */
    public static boolean stopSoundsPending;
    /**
     * A RewardPopup request that update honours only while popupEnabled is true; it stays set
     * until then, and onExit discards it.
     */
    private static boolean popupPending;
    private static boolean popupEnabled;
    /**
     * Guards the first-entry setup in onEnter so it runs once per instance; later entries only
     * rebuild menus and listeners.
     */
    private boolean entered;

    static {
        GameScreen.instance = null;
        GameScreen.popupPending = false;
        GameScreen.popupEnabled = true;
        GameScreen.stopSoundsPending = false;
        GameScreen.disclaimerShown = true;
    }

    public GameScreen() {
        this.entered = false;
    }

    public static synchronized GameScreen getInstance() {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        return GameScreen.instance;
    }

    public static boolean isPopupEnabled() {
        return GameScreen.popupEnabled;
    }

    public static void saveDisclaimerStatus() {
        AppContext.saveValue("saveDisclaimerStatus", Boolean.valueOf(GameScreen.disclaimerShown), "LBC2_DISCLAIMER_RMS");
    }

    public static boolean loadDisclaimerStatus() {
        // Reads the flag stored by saveDisclaimerStatus under the same key and store name, and
        // falls back to true when nothing was saved.
        return AppContext.loadBoolean("saveDisclaimerStatus", true, "LBC2_DISCLAIMER_RMS");
    }

    public static void setPopupPending(final boolean flag) {
        GameScreen.popupPending = flag;
    }

    public static void setEnabled(final boolean flag) {
        GameScreen.popupEnabled = flag;
    }

    @Override
    public final void onEnter() {
        if (!this.entered) {
            this.entered = true;
            final QuestManager questManager = QuestManager.getInstance();
            final Quest quest1 = questManager.getQuestById(1);
            final Quest quest24 = questManager.getQuestById(24);
            final Quest quest30 = questManager.getQuestById(30);
            boolean introDone;
            // introDone is false only when quest 24 is neither completed nor started and
            // sfxEnabled is set. It decides between quest 1 and quest 24, and whether orders
            // resume.
            if (!quest24.completed && !quest24.started && GameConfig.sfxEnabled) {
                introDone = false;
            }
            else {
                introDone = true;
            }
            if (!SaveManager.isDebugMode()) {
                if (GameConfig.sfxEnabled) {
                    // With sfxEnabled, quest 1 is activated only if it exists, is untouched and
                    // the intro is not done, and every non-null tile is unlocked with it;
                    // otherwise an untouched quest 24 is activated.
                    if (quest1 != null && !quest1.completed && !quest1.started && !introDone) {
                        questManager.activateQuest(quest1);
                        final ArrayList<Category> tiles = TileManager.getTiles();
                        for (int size = tiles.size(), i = 0; i < size; ++i) {
                            if (tiles.get(i) != null) {
                                tiles.get(i).unlocked = true;
                            }
                        }
                    }
                    else if (!quest24.completed && !quest24.started) {
                        questManager.activateQuest(quest24);
                    }
                }
                else if (quest24 != null && !quest24.completed && !quest24.started) {
                    questManager.activateQuest(quest24);
                }
            }
            // Accidents stay blocked while sfxEnabled is set and quest 30 is not completed.
            AccidentManager.getInstance().setBlocked(GameConfig.sfxEnabled && !quest30.completed);
            if (!SaveManager.isDebugMode() && introDone) {
                OrderManager.resumeOrders();
            }
            if (GameConfig.sfxEnabled && !SaveManager.isDebugMode()) {
                MinigameController.getInstance().createBoat(CityManager.getInstance().currentCity);
            }
            AppContext.trackEvent("launch");
            // Tutorial mode skips both the daily bonus and the city news popups.
            if (!QuestManager.getTutorialMode()) {
                if (!DailyReward.isClaimAvailable()) {
                    // With no daily reward to claim, city news is queued only once resource 1
                    // reaches the stadium population threshold for index 4.
                    if (Resources2.getResourceAmount(1) >= com.solsatra.android.GAND.sns.GameConfig.getInstance().getStadiumPopulationToUnlock(4)) {
                        ScreenManager.getInstance().queueLaunch(CityNewsMenu.getInstance());
                    }
                }
                else {
                    // Quests are disabled while the daily bonus panel is shown.
                    QuestManager.getInstance().enabled = false;
                    ScreenManager.getInstance().queueLaunch(DailyBonusPanel.obtain());
                    final NoticeManager noticeManager = NoticeManager.getInstance();
                    // The pending list is rebuilt from scratch on each launch. Only locked
                    // categories among the first 45 contribute, and a null record is skipped.
                    noticeManager.pending.clear();
                    for (int b = 0; b < 45; ++b) {
                        final TierGroupBase tierGroupBase = noticeManager.categories.get(b);
                        if (tierGroupBase.isLocked()) {
                            final Notice record = tierGroupBase.buildRecord();
                            if (record != null) {
                                noticeManager.pending.add(record);
                            }
                        }
                    }
                    if (!noticeManager.pending.isEmpty()) {
                        final Notice notice = new Notice(noticeManager.pending);
                        int titleId = 0;
                        // The home city's best bonus index picks the title: 0, 1 and 2 map to
                        // 24577, 24578 and 24579, and any other value maps to 24576.
                        switch (CityManager.getInstance().homeCity.getBestBonusIndex()) {
                            default: {
                                titleId = 24576;
                                break;
                            }
                            case 0: {
                                titleId = 24577;
                                break;
                            }
                            case 1: {
                                titleId = 24578;
                                break;
                            }
                            case 2: {
                                titleId = 24579;
                                break;
                            }
                        }
                        notice.titleId = titleId;
                        // The counters are a static array shared across calls, so they are zeroed
                        // before tallying; only icon ids 0 to 2 are counted.
                        for (int j = 0; j < NoticeManager.counters.length; ++j) {
                            NoticeManager.counters[j] = 0;
                        }
                        for (int k = 0; k < noticeManager.pending.size(); ++k) {
                            final int iconId = noticeManager.pending.get(k).iconId;
                            if (iconId < 3) {
                                final int[] counters = NoticeManager.counters;
                                final int n = iconId;
                                ++counters[n];
                            }
                        }
                        // the most frequent icon among the pending notices picks the comment range
                        int dominantIcon = 0;
                        int maxCount = 0;
                        for (int l = 0; l < 3; ++l) {
                            // Using >= lets a later icon win ties. For counts {2, 2, 1} the
                            // dominant icon is 1, and when all counts are zero it is 2.
                            if (NoticeManager.counters[l] >= maxCount) {
                                dominantIcon = l;
                                maxCount = NoticeManager.counters[l];
                            }
                        }
                        int minComment = 0;
                        int maxComment = 0;
                        switch (dominantIcon) {
                            case 1:
                            case 2: {
                                minComment = 31;
                                maxComment = 32;
                                break;
                            }
                            case 0: {
                                minComment = 29;
                                maxComment = 30;
                                break;
                            }
                            default: {
                                maxComment = (minComment = -1);
                                break;
                            }
                        }
                        int commentIndex;
                        if (minComment == -1 || maxComment == -1) {
                            commentIndex = -1;
                        }
                        else {
                            // The upper bound is passed as maxComment + 1, the same way the
                            // candidate pick below passes a list size. The top is therefore
                            // exclusive and both ids of the range can be drawn, for example 31 or
                            // 32 for icon 1.
                            commentIndex = MathUtil.randomIntInRange(minComment, maxComment + 1);
                        }
                        int commentId;
                        if (commentIndex != -1) {
                            // The chosen index is looked up through OdsTables; when no range
                            // applies, commentId keeps -1.
                            commentId = OdsTables.getIntValue(52, commentIndex, 45);
                        }
                        else {
                            commentId = commentIndex;
                        }
                        notice.commentId = commentId;
                        notice.resolveStrings();
                        noticeManager.addNotice(notice);
                    }
                }
            }
            // Runs at the end of the first-entry block, after all launch popups have been queued.
            PointcutsManager.getInstance().triggerLaunch();
        }
        // From here on the code runs on every entry: the scene stack is rebuilt with screens 33
        // and 81, and menu 81 is opened.
        ScreenManager.clearScenes();
        ScreenManager.pushScreenById(33, false);
        ScreenManager.pushScreenById(81, false);
        ScreenManager.openMenu(81);
        final UpgradeMenu2 upgradeMenu = UpgradeMenu2.getInstance();
        final MainMenu mainMenu = MainMenu.getInstance();
        // The upgrade menu is reset to state 0, fully enabled and rebuilt, and the main menu is
        // made visible and sent back, so menu state left by another state does not carry over.
        upgradeMenu.state = 0;
        upgradeMenu.enableAll(true);
        upgradeMenu.transition(true, false);
        mainMenu.setAllVisible(true);
        mainMenu.onBack();
        upgradeMenu.rebuildItems();
        upgradeMenu.refreshAllItems();
        // Listeners are re-registered with the current city's screen placed first, followed by the
        // upgrade menu and the main menu.
        InputManager.requeueAll();
        InputManager.addListenerAtFront(CityManager.getInstance().currentCity.currentScreen);
        InputManager.addListener(upgradeMenu);
        InputManager.addListener(mainMenu);
        if (InputManager.getListeners().contains(SlideMenuScreen.getInstance())) {
            InputManager.addListener(SlideMenuScreen.getInstance());
        }
        Sprite.clearIntBuffers();
        TimedDiscount.checkDailyOffer();
        if (!GameConfig.sfxEnabled || SaveManager.isDebugMode()) {
            // Sound 90 is centred horizontally by passing half the screen width, for example 400
            // on an 800-pixel screen. It plays only when sfxEnabled is off or in debug mode.
            SoundManager.playSound(90, GLLib.getScreenWidth() >> 1);
        }
        // The online shop is switched on when the GAME-SHOP property is anything other than shop,
        // including null, and SaveManager reports a changed device.
        if (!"shop".equals(GLLib.getProperty("GAME-SHOP")) && SaveManager.deviceChanged) {
            OnlineManager.setShopEnabled(true);
        }
        // If an accident is already running on entry, the HUD is sent back.
        if (AccidentManager.getInstance().hasAccident()) {
            GameHudScene.getInstance().onBack();
        }
    }

    @Override
    final void prepareLoad() {
    }

    @Override
    public final void onExit() {
        // The city is captured before returnToHomeCity, so the paused check below applies to the
        // city that was current when leaving, not to the home city.
        final GameWorld currentCity = CityManager.getInstance().currentCity;
        if (CityManager.getInstance().homeCity != CityManager.getInstance().currentCity) {
            CityManager.getInstance().returnToHomeCity();
        }
        // A paused city is taken out of road editing and edit mode.
        if (currentCity.paused) {
            currentCity.resetRoadEditing();
            currentCity.setEditMode(false);
        }
        GameHudScene.getInstance().close();
        GameScreen.popupPending = false;
    }

    @Override
    final void update(final int n) {
        int intensity = -1;
        // One-shot request, cleared before stopAll so each request stops sounds once.
        if (GameScreen.stopSoundsPending) {
            GameScreen.stopSoundsPending = false;
            SoundManager.stopAll();
        }
        // Timers, online, traffic and input update before the city ticks; viewDirty is cleared
        // only after CityManager.tick, as in CityScreen.update.
        TimerManager.getInstance().update();
        OnlineManager.update(n);
        TrafficManager.getInstance().update(n);
        InputManager.update();
        CityManager.getInstance().tick(n);
        SoundManager.update();
        CityManager.getInstance().cityView.viewDirty = false;
        QuestManager.getInstance().updateQuests();
        LayerManager.getInstance();
        LayerManager.update();
        final AccidentManager accidents = AccidentManager.getInstance();
        // Accident handling is skipped for any frame longer than 1000, so a long stall does not
        // feed its whole duration into the cooldown and autosave timers. In such a frame touch
        // events are neither delivered nor cleared.
        if (n <= 1000) {
            // This frame's touch events are fed to the running accident as coordinates, and the
            // list is then cleared whether or not an accident was running.
            accidents.touchEvents = InputManager.getDispatchEvents();
            if (accidents.hasAccident()) {
                for (int i = 0; i < accidents.touchEvents.size(); ++i) {
                    accidents.currentAccident.onValueChanged(accidents.touchEvents.get(i).x, accidents.touchEvents.get(i).y);
                }
            }
            accidents.touchEvents.clear();
            if (accidents.hasAccident()) {
                accidents.currentAccident.update(n);
            }
            else if (!accidents.paused && !accidents.accidentsBlocked && !QuestManager.getTutorialMode()) {
                accidents.cooldownMs += n;
                accidents.autosaveTimer += n;
                // Every 120000 accumulated units a save is marked dirty; at 16 per frame that is
                // 7500 frames.
                if (accidents.autosaveTimer >= 120000) {
                    accidents.autosaveTimer = 0;
                    SaveManager.markDirty(14);
                }
                // A roll happens once cooldownMs reaches reloadTime, and recomputePercents
                // refreshes the cumulative bounds first.
                if (accidents.cooldownMs >= accidents.reloadTime) {
                    accidents.recomputePercents();
                    // percents holds ascending cumulative bounds. Example: with {30, 60, 100},
                    // a roll of 45 gives type 1. A roll at or above the last bound gives -1.
                    final int weight = MathUtil.randomIntInRange(0, 100);
                    // first type whose cumulative weight exceeds the roll, -1 if none
                    int type = 0;
                    while (true) {
                        if (type >= accidents.percents.length) {
                            type = -1;
                            break;
                        }
                        if (weight < accidents.percents[type]) {
                            break;
                        }
                        ++type;
                    }
                    new StringBuilder("Random weight  = ").append(weight);
                    new StringBuilder("Result accident type   = ")
                            .append(type != -1 ? (Object) AccidentManager.accidentTypeNames[type] : (Object) Integer.valueOf(type));
                    // Candidates are gathered for the rolled type, which may be -1, and one is
                    // picked uniformly. The list is cleared only when a pick was made.
                    accidents.collectCandidates(type);
                    GameStage accident;
                    if (accidents.candidates.isEmpty()) {
                        accident = null;
                    }
                    else {
                        final int pick = MathUtil.randomIntInRange(0, accidents.candidates.size());
                        accident = accidents.candidates.get(pick);
                        new StringBuilder("Result accident = ").append(AccidentManager.describe(accident));
                        accidents.candidates.clear();
                        // The intensity comes from the manager field for the accident's type.
                        // Types 0 to 2 share moodLevel; types 3, 4 and 5 take overloadLevel2,
                        // overloadLevel1 and overloadLevel0; type 6 gets 0; any other type keeps
                        // -1.
                        switch (accident.getType()) {
                            case 0:
                            case 1:
                            case 2: {
                                intensity = accidents.moodLevel;
                                break;
                            }
                            case 3: {
                                intensity = accidents.overloadLevel2;
                                break;
                            }
                            case 4: {
                                intensity = accidents.overloadLevel1;
                                break;
                            }
                            case 5: {
                                intensity = accidents.overloadLevel0;
                                break;
                            }
                            case 6: {
                                intensity = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        new StringBuilder("Intensity level = ").append(intensity);
                        accident.setLevel(intensity);
                    }
                    // When there is no candidate or the start is refused, cooldownMs is pulled
                    // back by 10000. The next roll then waits that much more accumulated time
                    // instead of retrying on the next frame.
                    if (accident == null) {
                        accidents.cooldownMs -= 10000;
                    }
                    else {
                        accident.exitRequested = false;
                        if (!accidents.startAccident(accident)) {
                            accidents.cooldownMs -= 10000;
                        }
                    }
                }
            }
        }
        ScreenManager.update(n);
        TimedDiscount.update();
        AnalyticsTracker.getInstance().select(n);
        Progression.getInstance().addAccumulated(n);
        // A pending popup waits across frames until popups are enabled, and the request is cleared
        // only after it is queued.
        if (GameScreen.popupPending && GameScreen.popupEnabled) {
            ScreenManager.getInstance().queueLaunch(RewardPopup.getInstance());
            GameScreen.popupPending = false;
        }
    }
}
