/*
 * Runs the start-up loading state as a lazily created singleton. prepareLoad picks the load step
 * list and decodes the splash image. runLoadStep does one-time set-up and moves the loading bar on
 * each step. Once loading ends, update chooses the next state or keeps status and prompt screens
 * running. onTick draws a centred sprite while the start-up timer runs, then the layered splash
 * and screens. Static flags keep table loading and the auto-login check to one time per process.
 * Per-instance state is dropped when onExit clears the singleton.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.ImageRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.ConnectScreen;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.PopupWidget;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopMenu;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.screen.SplashScreen;
import com.solsatra.android.GAND.screen.StoreScreen;
import com.solsatra.android.GAND.screen.ToastScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screens.StageScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.wrapper.WrapperUtils;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.federation.UpdateManager;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.particle.ParticlePool;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.sound.SoundEngine;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;

public final class GameScreen2 extends GameState {
    /**
     * Half the configured screen size, used to centre the splash image: x is screen centre minus
     * this value. For example, a configured width of 800 gives 400, so on an 800-wide screen the
     * image's left edge is at 0.
     */
    public static final int halfIconWidth = GameConfig.screenWidth / 2;
    public static final int halfIconHeight = GameConfig.screenHeight / 2;
    /**
     * Model substrings that onResume looks for in the device property. The loop there runs over
     * exactly 10 entries, so a longer list also needs that count raised.
     */
    private static String[] deviceBlacklist = { "GT-P6200", "LG-P990", "MB860", "IS17SH", "ST25i", "A100", "TRANSFORMER PRIME TF201", "GT-P7500", "HTC One X", "Nexus 7" };
    /**
     * When set, update skips the language prompt and treats the language as ready.
     */
    public static boolean menuLocked = false;
    /**
     * Static, so the table and resource block in runLoadStep runs once per process even though
     * onExit drops the instance.
     */
    private static boolean resourcesLoaded = false;
    /**
     * Makes the Play-shop auto-login in onExit happen at most once per process.
     */
    private static boolean deviceChecked = false;

    /**
     * Cleared by onExit, so the next getInstance builds a fresh object with default fields.
     */
    static GameScreen2 instance = null;

    public static GameScreen2 getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * The null check runs inside the lock, so two threads racing on the first call still create
     * only one instance.
     */
    private static synchronized void ensureInstance() {
        if (instance == null) instance = new GameScreen2();
    }

    private ImageRenderer splash;
    /**
     * Start-up timer, created in prepareLoad only when active is set. onTick and onResume treat
     * start-up as running until it reports finished.
     */
    private Timer ticker;
    /**
     * Set by the first runLoadStep call. The resource block checks it before it is set, so tables
     * load from the second call onward.
     */
    private boolean initialized;
    /**
     * Keeps the shop prompt from being queued more than once per instance.
     */
    private boolean shopShown;
    /**
     * Together with skipLoading and debug mode, chooses between the intro level state and the city
     * fade in update.
     */
    public boolean paused;
    public boolean inputLocked = false;
    private boolean overlayShown;
    private boolean active = true;
    /**
     * Limits the update check in update to one per instance.
     */
    private boolean adsRequested;
    public boolean skipLoading = false;

    /**
     * Clearing overlayShown lets update queue the status screens again after a re-entry.
     */
    @Override public final void onEnter() {
        overlayShown = false;
        inputLocked = false;
    }

    /**
     * While active and the timer runs, draws frame 0 of sprite 1 at screen centre. On the tick
     * that first loads the sprite, nothing is drawn. Afterwards it queues the splash at layer 120
     * and the screen manager at 121 and 123, then draws every layer.
     */
    @Override public final void onTick() {
        CameraController cameraView = CityManager.getInstance().cityView;
        BatchRenderer.setCamera(CityManager.getInstance().renderer);
        if (active && !ticker.isFinished()) {
            BatchRenderer.setCamera(CityManager.getInstance().renderer);
            if (!SpriteLoader.isSpriteLoaded(1)) {
                SpriteLoader.loadSprite(1);
            } else {
                SpriteLoader.getSprite(1).drawFrame(0, GLLib.getScreenWidth() / 2, GLLib.getScreenHeight() / 2);
            }
            BatchRenderer.setCamera(cameraView);
        } else {
            if (splash != null) {
                RenderLayers.addDrawable(splash, 120);
                RenderLayers.addDrawable(ScreenManager.getInstance(), 121);
                RenderLayers.addDrawable(ScreenManager.getInstance(), 123);
            }
            RenderLayers.drawAll();
        }
    }

    /**
     * Runs the auto-login only on Play-shop builds and only the first time. It then frees the
     * splash, resumes the popup and refreshes quests.
     */
    @Override public final void onExit() {
        if (GeomUtil.isGooglePlayShop() && !deviceChecked) {
            OnlineManager.autoLoginOnFirstLaunch();
            deviceChecked = true;
        }
        // The image is kept when sfxEnabled is true, because update then hands splash.image to the
        // next state.
        if (!GameConfig.sfxEnabled && splash != null) {
            splash.image.release(false);
            splash = null;
        }
        SpriteLoader.removeSprite(1);
        PopupWidget.getInstance().resume();
        if (QuestManager.getInstance() != null) {
            QuestManager.getInstance().refreshQuests();
        }
        active = false;
        instance = null;
    }

    @Override
    final protected void runLoadStep() {
        // Tables load first because later steps read them, for example the resource amounts below.
        if (initialized && !resourcesLoaded) {
            OdsTables.loadTables();
            SoundManager.init();
            Progression.init();
            LayerManager manager = LayerManager.getInstance();
            // Six layer slots, 0 to 5, each get a fresh list, and the visibility array matches
            // that count.
            for (int i = 0; i < 6; i++) {
                manager.layers.put(i, new ArrayList());
            }
            manager.layerVisible = new boolean[6];
            // The slots every particle emitter draws from (OverlayLayer draws them, BaseScene
            // advances them); when all are alive, obtain hands out its spare.
            ParticlePool.allocate(512);
            AccidentManager.getInstance().createAccidents();
            NoticeManager.getInstance().initCategories();
            CatalogIndex.getInstance().buildCatalog();
            StatsReporter.ensureInstance();
            OnlineManager.startSocialStorage();
            WrapperUtils.init();
            StatsReporter.syncNeeded = true;
            GLLib.log("NTV debug Notifications Detection >>> OnResume() - Launch");
            // The model loader starts when the tutorial is disabled, or when the device is not
            // low-memory and has a profile name other than "Low". A null profile name with the
            // tutorial on skips it.
            if (!GameConfig.tutorialEnabled || (!DeviceProfile.isLowMemory && DeviceProfile.getProfileName() != null && !DeviceProfile.getProfileName().equals("Low"))) {
                ModelCache.startLoader();
            }
            // Sets the starting amount of each of the 114 resources from the table, one index per
            // resource.
            for (int i = 0; i < 114; i++) {
                Resources2.setResourceAmount(i, OdsTables.getIntValue(44, 1, i));
            }
            resourcesLoaded = true;
            // Runs after resourcesLoaded is set, so a repeat call never saves the header again.
            SaveManager.saveHeader();
        }
        if (!initialized) {
            initialized = true;
            CityManager cityManager = CityManager.getInstance();
            cityManager.cityView = new CameraController();
            // The current batch camera is cast to OrthoCamera. Any other camera type throws
            // ClassCastException.
            cityManager.renderer = (OrthoCamera) BatchRenderer.getCamera();
            ScreenManager.preload(39);
            ScreenManager.preload(133);
            // Element 1's data[8] names the loading-bar sprite. It is loaded hidden and not at
            // all when skipLoading is set.
            short s = PopupWidget.getInstance().getElement(1).data[8];
            if (!skipLoading) {
                SpriteLoader.loadSprite(s);
                SpriteLoader.getSprite(s).setCullable(false);
            }
            // Back is sent to the popup after the bar sprite is prepared, so the bar updated below
            // belongs to this popup.
            PopupWidget.getInstance().onBack();
        }
        // Updated on every call before super.runLoadStep advances the step, so the bar shows the
        // progress reached before this step.
        PopupWidget.getInstance().getChildAsBar(1).setFillRatio(getLoadProgress());
        int n = stepIndex;
        super.runLoadStep();
    }

    @Override final void prepareLoad() {
        // Saving stays off until update re-enables it just before switching to the intro, the city
        // fade or the city.
        SaveManager.setSaveEnabled(false);
        // An inactive instance runs only the last two steps of the full list.
        if (!active) {
            loadSteps = new int[] { 7, 11 };
        } else {
            loadSteps = new int[] { 0, 1, 2, 3, 5, 12, 9, 10, 6, 8, 7, 11 };
        }
        PackFacade.openPack("/IMAGES");
        // Entry 0 of the image pack becomes the splash. The pack is closed once the bytes are
        // read.
        byte[] data = PackFacade.manager.readEntry(0);
        splash = new ImageRenderer(Texture.decodeImage(data, 0, data.length), GLLib.getScreenWidth() / 2 - halfIconWidth, GLLib.getScreenHeight() / 2 - halfIconHeight, 20);
        PackFacade.manager.close();
        if (active) {
            // The timer gets a 3000 value and no callback; onTick and onResume poll isFinished
            // instead.
            ticker = TimerManager.createTimer(3000, -1, false, null);
            ticker.cancel();
            // Draws sprite 1 at once so it shows before the first tick.
            if (GameConfig.musicLoop) {
                if (!SpriteLoader.isSpriteLoaded(1)) {
                    SpriteLoader.loadSprite(1);
                }
                SpriteLoader.getSprite(1).drawFrame(0, GLLib.getScreenWidth() / 2, GLLib.getScreenHeight() / 2);
            }
        }
    }

    @Override
    public final void onPause() { ticker.pause(); }

    /**
     * Exits the process when the device property contains any listed substring while the instance
     * is active and the timer still runs. Resuming after the timer ends never exits.
     */
    @Override
    public final void onResume() {
        String device = GLLib.getProperty("microedition.device");
        // Quits on listed devices while the start-up timer is still running
        if (active && !ticker.isFinished()) {
            for (int i = 0; i < 10; i++) {
                if (device.indexOf(deviceBlacklist[i]) < 0 || !active || ticker.isFinished()) continue;
                System.exit(0);
            }
        }
        ticker.unpause();
    }

    boolean usePending = false;

    @Override
    final void update(int n) {
        // Nothing is decided while the state manager is still running load steps.
        if (StateManager.getInstance().isLoading) return;
        // Checks for updates once, when auto-save is configured and no connection is reported,
        // using the social storage identity's version.
        if (!adsRequested && RenderConfig.useAutoSave && !GLLib.isConnected()) {
            ServiceClient service = OnlineManager.getSocialStorage();
            UpdateManager.checkUpdates(service.identity.version, service);
            adsRequested = true;
        }
        // The else branch runs when music is enabled, input is not locked and the online manager
        // has a mandatory update, is banned or has an optional update with a download URL. There
        // it shows the status screens instead of choosing a next state.
        if (!GameConfig.musicEnabled || (!OnlineManager.hasMandatoryUpdate() && !OnlineManager.isBanned() && (!OnlineManager.hasOptionalUpdate() || !OnlineManager.hasDownloadUrl())) || inputLocked) {
            // 0 keeps the current screens running this frame
            int result = 1;
            // With music disabled, the language and shop prompts are skipped and result stays 1.
            if (GameConfig.musicEnabled) {
                boolean languageReady;
                if (!GameConfig.musicActive) {
                    languageReady = true;
                } else if (!SaveManager.isDebugMode() && !TextManager.isLanguageSet() && !menuLocked) {
                    StoreScreen store = StoreScreen.getInstance();
                    if (TextManager.isSupportedGameMode()) {
                        TextManager.setLanguage(GLLib.getDeviceLanguage());
                        ScreenManager.getInstance().refreshCached();
                        if (store.running) store.resume();
                    } else if (!store.running) {
                        PopupWidget.getInstance().resume();
                        store.setActive(true);
                    }
                    languageReady = TextManager.isLanguageSet();
                } else {
                    languageReady = true;
                }
                if (!languageReady) {
                    result = 0;
                } else if (!skipLoading && Progression.getStage() > 0 && GLLib.isConnected()) {
                    boolean doShop;
                    if (GLLib.getProperty("GAME-SHOP").equals("shop")) {
                        doShop = !Progression.isFacebookLoggedIn() && !OnlineManager.isFacebookConnected();
                    } else {
                        doShop = !Progression.isFacebookLoggedIn() && !OnlineManager.isFacebookConnected() && !Progression.isGoogleLoggedIn() && !OnlineManager.isGoogleConnected();
                    }
                    // Holds on this screen while the prompt is still open. Once it closes, doShop
                    // with shopShown set falls through to the next state.
                    if (doShop && shopShown && ShopMenu.getInstance().running) {
                        result = 0;
                    } else if (doShop && !shopShown) {
                        ScreenManager.getInstance().tickScenes();
                        PopupWidget.getInstance().resume();
                        ScreenManager.getInstance().queueLaunch(ShopMenu.getInstance());
                        shopShown = true;
                        result = 0;
                    } else if (ShopMenu.getInstance().running) {
                        ShopMenu.getInstance().resume();
                    }
                }
            }
            if (result == 0) {
                InputManager.update();
                ScreenManager.update(n);
            } else if (GameScreen.disclaimerShown || ShopMenuScreen.getInstance().running || ItemDialog.obtain().running || ResultPopup.getInstance().running
                    || ConnectScreen.getInstance().running) {
                InputManager.update();
                ScreenManager.update(n);
            } else if (GameConfig.sfxEnabled) {
                // A pending gameplay start goes straight to the gameplay state, reusing the splash
                // image.
                if (usePending) {
                    try {
                        GameplayState gameplay = GameplayState.getInstance();
                        gameplay.scene.init(splash.image);
                        StateManager.getInstance().requestSwitch(gameplay);
                    } catch (Exception ex) {}
                } else {
                    SaveManager.setSaveEnabled(true);
                    // When paused and skipLoading are both false and no save was loaded, the
                    // level state (the intro) is entered with a new StageScreen showing the splash.
                    // Otherwise the overlay state fades into the city.
                    if (!paused && !skipLoading && !SaveManager.isDebugMode()) {
                        // Game music stops unless the user's own music is playing. The channel
                        // volume drops to 0 for the intro.
                        if (!com.solsatra.gllib.sound.SoundEngine.isUserMusicPlayed()) {
                            SoundManager.pendingStop = true;
                        }
                        SoundManager.applyChannelVolume(0);
                        LevelState.getInstance().levelData = new StageScreen();
                        LevelState.getInstance().levelData.overlay = new ImageRenderer(splash.image, GLLib.getScreenWidth() / 2 - halfIconWidth, GLLib.getScreenHeight() / 2 - halfIconHeight, 20);
                        StateManager.getInstance().requestSwitch(LevelState.getInstance());
                    } else {
                        CityScreen overlayState = CityScreen.getInstance();
                        overlayState.fadeScreen.init(splash.image);
                        StateManager.getInstance().requestSwitch(overlayState);
                    }
                }
            } else {
                // With sfx disabled, the city starts directly. Movers, spawns, traffic and the
                // start bonus are set up, tutorial mode is turned off, and the state switches to
                // GameScreen with the upgrade menu as listener.
                SaveManager.setSaveEnabled(true);
                GameWorld world = CityManager.getInstance().currentCity;
                PathRouter.getInstance().spawnMovers();
                SpawnManager.getInstance().refillOnce(world, true);
                TrafficManager.getInstance().start();
                EventRewardDispatcher.getInstance();
                EventRewardDispatcher.grantStartBonus(world);
                QuestManager.setTutorialMode(false);
                StateManager.getInstance().requestSwitch(GameScreen.getInstance());
                InputManager.replaceListener(UpgradeMenu2.getInstance(), world);
                // Outside debug mode, the level is set to 3 and the main boat is created and its
                // refill claimed.
                if (!SaveManager.isDebugMode()) {
                    Progression.setLevel(3);
                    MinigameController.getInstance();
                    MinigameController.createBoat(world);
                    MinigameController.getInstance();
                    MinigameController.mainBoat.claimRefill();
                }
            }
        } else {
            // The status screens are queued once per entry: overlayShown stops re-queuing on every
            // frame until onEnter clears it.
            if (!overlayShown) {
                overlayShown = true;
                if (PopupWidget.getInstance().running) {
                    PopupWidget.getInstance().resume();
                }
                if (OnlineManager.hasMandatoryUpdate() && !ToastScreen.getInstance().running) {
                    ScreenManager.getInstance().queueLaunch(ToastScreen.getInstance());
                }
                if (OnlineManager.hasOptionalUpdate() && !ConnectScreen.getInstance().running && OnlineManager.hasDownloadUrl()) {
                    ScreenManager.getInstance().queueLaunch(ConnectScreen.getInstance());
                }
                if (OnlineManager.isBanned() && !SplashScreen.getInstance().running) {
                    SplashScreen.getInstance().onBack();
                }
            }
            // The status branch keeps input and screens updating and never chooses a next state.
            InputManager.update();
            ScreenManager.update(n);
        }
    }
}
