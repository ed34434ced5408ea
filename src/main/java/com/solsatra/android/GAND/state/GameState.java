/*
 * Abstract base for the game's states, combining a step-by-step loader with shared pause, save,
 * restart and draw helpers. When a load starts, StateManager calls resetLoad and prepareLoad, then
 * calls runLoadStep once per tick while loading. Each call performs or continues the step named by
 * loadSteps[stepIndex], and advanceStep moves to the next one. When the index passes the end of
 * the array, onLoadFinished is called. getLoadProgress turns stepIndex, stepProgress and stepTotal
 * into a fraction for a loading display. Outside loading, StateManager calls update and onTick
 * each tick, and subclasses supply onEnter, onExit and update.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.ItemProgress;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.math.MathUtil;

import java.util.HashMap;

public abstract class GameState {
    /**
     * Key passed to SaveManager.checkKey and loadSave in step 11; startState overwrites it on the
     * GameScreen2 instance before loading.
     */
    String stateTag = "LBC";

    /**
     * Ordered step codes, each selecting one case of runLoadStep. When null, runLoadStep finishes
     * the load on its first call after the index has been advanced.
     */
    protected int[] loadSteps;

    /**
     * Position in loadSteps. It is -1 after resetLoad, so the first runLoadStep call only advances
     * to 0 and starts the step timer.
     */
    protected int stepIndex = 0;

    /**
     * Partial progress inside the current step, paired with stepTotal. Both are zeroed by
     * advanceStep, and while stepTotal is 0 getLoadProgress ignores stepProgress.
     */
    private int stepProgress = 0;

    private int stepTotal = 0;

    private long stepStartTime;

    private boolean loadFinished;

    /**
     * Persisted by saveState and loadState under record key 29163; LevelState sets it to true when
     * its exit sequence requests the switch to CityScreen.
     */
    protected static boolean saveFlag;

    /**
     * Logs the duration of the step just finished and restarts the timer. It then moves to the
     * next step and clears the partial counters, so one step's progress is not counted against the
     * next step's total.
     */
    private void advanceStep() {
        // Log how long the finished step took
        GeomUtil.logMessage("LOADING STEP " + stepIndex + ": " + (System.currentTimeMillis() - stepStartTime));
        stepStartTime = System.currentTimeMillis();

        stepIndex++;
        stepProgress = 0;
        stepTotal = 0;
    }

    /**
     * Pausing disables quests, freezes collectables, stops spawning and traffic, and calls
     * AccidentManager.pauseBy(5). Resuming reverses each of these, and resumeBy uses the same 5 so
     * the two calls pair up.
     */
    public static void setPaused(boolean paused) {
        QuestManager.getInstance().enabled = !paused;
        Collectable.setFrozen(paused);

        if (paused) {
            SpawnManager.getInstance().started = false;
            TrafficManager.getInstance().active = false;
            AccidentManager.getInstance().pauseBy(5);
        } else {
            SpawnManager.getInstance().started = true;
            TrafficManager.getInstance().active = true;
            AccidentManager.getInstance().resumeBy(5);
        }
    }

    public static void saveState(RecordStore store) {
        store.put(29163, new Variant(saveFlag));
    }

    public static void loadState(RecordStore store) {
        // getBoolean is given false as its fallback argument.
        saveFlag = store.get(Integer.valueOf(29163)).getBoolean(false);
    }

    /**
     * Restarts into GameScreen2. It turns saving off, clears the pending launch flags, resets
     * quests and tile state, configures the GameScreen2 singleton with the tag and flag, and
     * queues it through startLoading. Sprite pools are reset and two event timers are started
     * afterwards; LevelState later reports timer 108490 through sendEventDuration.
     */
    public static void startState(String tag, boolean flag) {
        SaveManager.setSaveEnabled(false);
        ScreenManager scr = ScreenManager.getInstance();
        // Loops over gameLevels but writes pendingLaunch, so pendingLaunch must be at least as
        // long.
        for (int i = 0; i < scr.gameLevels.length; i++) {
            scr.pendingLaunch[i] = false;
        }
        ScreenManager.getInstance().tickScenes();
        QuestManager.getInstance().reset();
        TileManager.markDirty();
        GameScreen2 stateIns = GameScreen2.getInstance();
        stateIns.stateTag = tag;
        stateIns.usePending = flag;
        // With skipLoading true, step 5 keeps the texts and fonts already loaded, step 11 takes
        // its reload branches, and device info is not sent.
        stateIns.skipLoading = true;
        // startLoading only queues the state. The actual switch and the first load step happen on
        // later StateManager.tick calls.
        StateManager.getInstance().startLoading(stateIns);
        SpritePool.resetAll();
        com.solsatra.android.GAND.analytics.StatsReporter.startEventTimer(108490);
        com.solsatra.android.GAND.analytics.StatsReporter.startEventTimer(108491);
    }

    public abstract void onEnter();

    public abstract void onExit();

    public void onPause() {
    }

    public void onResume() {
    }

    abstract void prepareLoad();

    public final void resetLoad() {
        stepIndex = -1;
        stepProgress = 0;
        stepTotal = 0;
        loadFinished = false;
    }

    // The amount is fixed; the argument is not used
    private void addProgress(int p) {
        stepProgress += 6;
    }

    /**
     * Each call does at most one step's worth of work. Steps 0 to 3 load incrementally: their
     * loaders return false until done, and each unfinished call adds 6 to stepProgress against the
     * stepTotal set for that step.
     */
    protected void runLoadStep() {
        if (stepIndex < 0) {
            advanceStep();
            return;
        }

        if (loadSteps == null) {
            StateManager.getInstance().onLoadFinished();
            return;
        }

        switch (loadSteps[stepIndex]) {
            case 0: {
                GeomUtil.logMessage("LOADING STEP: Sprites");
                stepTotal = 10;
                if (SpriteLoader.loadSpritesStep()) {
                    advanceStep();
                } else {
                    addProgress(6);
                }
                break;
            }
            case 1: {
                GeomUtil.logMessage("LOADING STEP: Textures");
                stepTotal = 94;
                if (SpriteLoader.loadTexturesStep()) {
                    // When the tutorial and ambient boost are both enabled, Sprite's integer
                    // buffers are freed once textures are done.
                    if (GameConfig.tutorialEnabled && DeviceProfile.ambientBoostEnabled) {
                        Sprite.clearIntBuffers();
                    }
                    advanceStep();
                } else {
                    addProgress(6);
                }
                break;
            }
            case 2: {
                GeomUtil.logMessage("LOADING STEP: ETC_Textures");
                stepTotal = GameConfig.thumbSize;
                if (SpriteLoader.loadEtcTexturesStep()) {
                    advanceStep();
                } else {
                    addProgress(6);
                }
                break;
            }
            case 3: {
                // Models are loaded only on low-memory devices or when the profile name is exactly
                // "Low". On any other device the step completes in a single call.
                if (!DeviceProfile.isLowMemory && (DeviceProfile.getProfileName() == null || !DeviceProfile.getProfileName().equals("Low"))) {
                    advanceStep();
                } else {
                    GeomUtil.logMessage("LOADING STEP: Models");
                    stepTotal = 250;
                    if (ModelCache.loadStep()) {
                        advanceStep();
                    } else {
                        addProgress(6);
                    }
                }
                break;
            }
            case 4: {
                SoundManager.unloadAll();
                advanceStep();
                break;
            }
            case 5: {
                GeomUtil.logMessage("LOADING STEP: Load text");
                boolean loadText = true;
                // On a full load, applyCurrentMode runs first; when it returns false, every text
                // for the current language is loaded as well. Fonts are always reloaded here.
                if (!GameScreen2.getInstance().skipLoading) {
                    loadText = TextManager.applyCurrentMode();
                    FontManager.loadFonts(TextManager.language);
                    if (!loadText) {
                        TextManager.loadAllTexts(TextManager.language);
                    }
                }
                // The step is advanced before the rest of this case runs. The extra work below
                // still happens in the same call.
                advanceStep();

                if (GameConfig.soundEffectsLoop) {
                    CityManager cityMgr = CityManager.getInstance();
                    if (cityMgr.tileMapView == null) {
                        // The tile map view gets a full-screen texture. It is built either from a
                        // freshly allocated zero-filled buffer of screenWidth*screenHeight ints,
                        // or from Sprite's shared temporary int buffer, which avoids a new
                        // allocation.
                        if (GameConfig.tutorialEnabled && GameConfig.cameraInvert) {
                            int[] whiteBuf = new int[GameViewState.screenWidth * GameViewState.screenHeight];
                            Texture blankTex = new Texture(whiteBuf,
                                GameViewState.screenWidth, GameViewState.screenHeight);
                            cityMgr.tileMapView = new com.solsatra.android.GAND.render.ImageRenderer(blankTex);
                        } else {
                            int[] sharedBuf = Sprite.getTempIntBuffer(null);
                            Texture tex = new Texture(sharedBuf,
                                GameViewState.screenWidth, GameViewState.screenHeight);
                            cityMgr.tileMapView = new com.solsatra.android.GAND.render.ImageRenderer(tex);
                        }
                    }
                }

                if (GameConfig.particlesEnabled) {
                    Sprite.clearIntBuffers();
                    Sprite.clearShortBuffers();
                }
                break;
            }
            case 6: {
                ScreenManager.loadAllScreens();
                advanceStep();
                break;
            }
            case 7: {
                // Model loading is finished when the tutorial is off, or when the device is not
                // low-memory and has a profile name other than "Low". Unlike step 3, a null
                // profile name does not qualify here.
                if (!GameConfig.tutorialEnabled || (!DeviceProfile.isLowMemory && DeviceProfile.getProfileName() != null && !DeviceProfile.getProfileName().equals("Low"))) {
                    ModelCache.finishLoading();
                }
                CityManager.getInstance().lockCount = 0;
                // The returned instance is discarded, so only the side effects of getInstance on
                // first use matter.
                TimerManager.getInstance();
                advanceStep();
                break;
            }
            case 8: {
                GeomUtil.logMessage("LOADING STEP: LOAD_BG_TILEMAPS");
                CityManager.getInstance();
                CityManager.loadTileLayers();
                advanceStep();
                break;
            }
            case 9: {
                // A failure to load the table is only logged; loading continues with the next
                // step.
                try {
                    GeomUtil.logMessage("LOADING MATH");
                    MathUtil.loadSqrtTable("/MATH", 0, 1);
                } catch (Exception e) {
                    GeomUtil.logMessage("Error loading math tables");
                }
                advanceStep();
                break;
            }
            case 10: {
                GeomUtil.logMessage("LOADING STEP: LOAD_QUEST_SYSTEM");
                QuestManager.init(QuestManager.loadQuests());
                advanceStep();
                break;
            }
            case 11: {
                GeomUtil.logMessage("LOADING STEP: READ_RMS");
                AnalyticsTracker.flush();
                CityManager cityMgr4 = CityManager.getInstance();
                SaveManager.saveDeviceId(false);
                SaveManager.saveHdidfv();

                // When the key check passes or sfxActive is off, the home city is loaded, made
                // current, centred and entered before the save is read.
                if (SaveManager.checkKey(stateTag) || !GameConfig.sfxActive) {
                    cityMgr4.homeCity = com.solsatra.android.GAND.accident.CityManager.loadCityData(false, 1);
                    cityMgr4.currentCity = cityMgr4.homeCity;
                    cityMgr4.centerOnCity(cityMgr4.currentCity);
                    cityMgr4.ensureTileMapView();
                    cityMgr4.currentCity.enterLevel(false, 0, true);
                }

                // The result of loadSave becomes the debug-mode flag, and every later branch in
                // this case depends on it.
                SaveManager.setDebugMode(SaveManager.loadSave(stateTag));

                // The current city is captured here, before the branches below may drop homeCity.
                GameWorld currentCity = cityMgr4.currentCity;
                // No save loaded and not a restart: with sfxActive, cached tiles are cleared and
                // homeCity is dropped; otherwise the level is reset. Otherwise piece and
                // completion counts are rebuilt from the loaded data.
                if (!SaveManager.isDebugMode() && !GameScreen2.instance.skipLoading) {
                    if (GameConfig.sfxActive) {
                        TileManager.getCachedTiles().clear();
                        cityMgr4.homeCity = null;
                    } else {
                        currentCity.resetLevel();
                    }
                } else {
                    BoardScreen.recountPieces();
                    BoardActor.recountCompleted();
                }
                Progression.incrementStage();

                // The level resumes when a save was loaded, when sfxActive is off, or on a restart
                // through startState.
                if (SaveManager.isDebugMode() || !GameConfig.sfxActive || GameScreen2.instance.skipLoading) {
                    currentCity.resumeLevel();
                }

                if (!SaveManager.isDebugMode() && GameConfig.showFakeCity) {
                    CityManager.getInstance().visitFriendCity(CityEntry.createFake(), false);
                    if (GameConfig.tapToSkip) {
                        CityManager.getInstance().ensureTileMapView();
                    }
                }

                if (GameConfig.backgroundPause) {
                    Sprite.clearIntBuffers();
                }
                // On a restart requested by the social layer, the status is reported once and the
                // flag is cleared so it is not sent again.
                if (GameScreen2.instance.skipLoading && com.solsatra.android.GAND.sns.SocialNetworkManager.reloadSavegame) {
                    com.solsatra.android.GAND.analytics.StatsReporter.sendPlayerStatus(193995);
                    com.solsatra.android.GAND.sns.SocialNetworkManager.reloadSavegame = false;
                }
                advanceStep();
                OnlineManager.syncProfileToPlatform();
                if (!GameScreen2.instance.skipLoading) {
                    com.solsatra.android.GAND.analytics.StatsReporter.sendDeviceInfo();
                    com.solsatra.android.GAND.analytics.StatsReporter.sendPlayerStatus(SaveManager.isDebugMode() ? 193994 : 193996);
                }
                break;
            }
            case 12: {
                if (GameConfig.particlesEnabled) {
                    Sprite.clearByteBuffer();
                }

                // levelStats is built with one map per row i of table 0. Keys 2, 0 and 3 hold
                // columns 6, 40 and 42, key 4 holds the coin cost and key 1 the time cost. For
                // example, levelStats.get(0).get(4) equals ItemProgress.getCoinCost(0).
                ItemProgress.getInstance();
                final int rowCount = OdsTables.getRowCount(0);
                for (int i = 0; i < rowCount; ++i) {
                    final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
                    map.put(new Integer(2), new Integer(OdsTables.getIntValue(0, 6, i)));
                    map.put(new Integer(0), new Integer(OdsTables.getIntValue(0, 40, i)));
                    map.put(new Integer(3), new Integer(OdsTables.getIntValue(0, 42, i)));
                    map.put(new Integer(4), new Integer(ItemProgress.getCoinCost(i)));
                    map.put(new Integer(1), new Integer(ItemProgress.getTimeCost(i)));
                    ItemProgress.levelStats.put(new Integer(i), map);
                }
                advanceStep();
                break;
            }
        }

        // Checked after every call, so the load ends in the same tick as its last step.
        if (stepIndex >= loadSteps.length) {
            StateManager.getInstance().onLoadFinished();
        }
    }

    /**
     * Shared draw pass. It registers the screen manager in layers 121 and 123, draws the city, and
     * draws the sprite pool unless overlay or offscreen mode is on. Subclasses queue their own
     * drawables before calling this so that drawAll includes them.
     */
    public void onTick() {
        ScreenManager scr = ScreenManager.getInstance();
        RenderLayers.addDrawable(scr, 121);
        RenderLayers.addDrawable(scr, 123);

        CityManager.getInstance().draw();
        if (!RenderLayers.isOverlayEnabled() && !RenderLayers.isOffscreenMode()) {
            SpritePool.drawAll();
        }
        RenderLayers.drawAll();
    }

    abstract void update(int p);

    /**
     * The result is completed steps over total steps plus this step's share. For example, with 13
     * steps, stepIndex 1, stepTotal 94 and stepProgress 47: 1/13 + 47/94/13 ≈ 0.115. Right after
     * resetLoad, stepIndex is -1, so the value is -1/13 until the first call.
     */
    protected final float getLoadProgress() {
        if (loadSteps == null) {
            return 0.0f;
        }
        float progress = stepIndex / (float) loadSteps.length;
        if (stepTotal > 0) {
            progress += stepProgress / (float) stepTotal / loadSteps.length;
        }
        return progress;
    }
}
