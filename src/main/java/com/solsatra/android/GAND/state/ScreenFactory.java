/*
 * Runs the first start-up state. onEnter loads packs and math tables, initialises input, screens,
 * resources and render lists, sets up error reporting once, starts two analytics event timers and
 * picks a quality configuration from the screen width. update then asks StateManager to load
 * GameScreen2. An exception inside the start-up sequence is printed, and the steps after it in
 * that sequence are skipped.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.HighQualityConfig;
import com.solsatra.android.GAND.core.LowQualityConfig;
import com.solsatra.android.GAND.core.MidQualityConfig;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.resources.ResourcePaths;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.federation.GameIdentity;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.services.reporting.ErrorReporter;
import com.solsatra.services.reporting.ReporterSetup;
import com.solsatra.graphics.layout.ViewportSpec;

public final class ScreenFactory extends GameState {
    private static ScreenFactory instance;

    static {
        ScreenFactory.instance = null;
    }

    public ScreenFactory() {
    }

    private static synchronized void ensureInstance() {
        if (ScreenFactory.instance == null) {
            ScreenFactory.instance = new ScreenFactory();
        }
    }

    public static ScreenFactory getInstance() {
        ensureInstance();
        return ScreenFactory.instance;
    }

    @Override
    public final void onEnter() {
        try {
            PackFacade.setPackNames(ResourcePaths.gamePackNames);
            MathUtil.loadSqrtTable("/MATH", 0, 1);
            // A fixed seed of 0 gives the same random sequence on every start.
            MathUtil.seedRandom(0L);
            InputManager.init();
            ScreenManager.init();
            GeomUtil.resetHook();
            Resources2.init();
            RenderLayers.initLists();
            final PointcutsManager pointcuts = PointcutsManager.getInstance();
            // pointcuts.enabled guards reporter setup so it runs once. The flag is set even if
            // setup throws, and such errors are swallowed.
            if (!pointcuts.enabled) {
                try {
                    ReporterSetup.init();
                    final GameIdentity gameIdentity = new GameIdentity();
                    final String productId = gameIdentity.productId.toString();
                    final String shop = gameIdentity.shop;
                    ErrorReporter.getInstance().configure(shop, productId);
                    final ViewportSpec viewportSpec = new ViewportSpec();
                    // The viewport keeps a 10 percent margin on each side, with aspect ratio
                    // 1.5079 and ratioByWidth set.
                    viewportSpec.left = 0.1f;
                    viewportSpec.right = 0.9f;
                    viewportSpec.top = 0.1f;
                    viewportSpec.bottom = 0.9f;
                    viewportSpec.aspectRatio = 1.5079f;
                    viewportSpec.ratioByWidth = true;
                    ErrorReporter.getInstance().registerViewport(viewportSpec);
                }
                catch (Exception ex) {}
                pointcuts.enabled = true;
            }
            StatsReporter.startEventTimer(108490);
            // CityScreen.onEnter reports the duration of the timer with this id.
            StatsReporter.startEventTimer(108491);
            // The width picks a tier. At 1280 and above, only tutorialEnabled is adjusted for two
            // named devices. Widths from 481 to 1279 apply the high-quality config, exactly 480
            // the mid config and exactly 320 the low config; any other width, such as 400, applies
            // none.
            if (GLLib.getScreenWidth() >= 1280) {
                String deviceName = GLLib.getProperty("microedition.device");
                // A missing device property becomes an empty string so the indexOf checks can run.
                if (deviceName == null) {
                    deviceName = "";
                }
                if (deviceName.indexOf("GT-P7500") >= 0 || deviceName.indexOf("TRANSFORMER PRIME TF201") >= 0) {
                    GameConfig.tutorialEnabled = true;
                }
            } else if (GLLib.getScreenWidth() < 1280 && GLLib.getScreenWidth() > 480) {
                HighQualityConfig.update();
                HighQualityConfig.applyRenderFlags();
                String deviceName2 = GLLib.getProperty("microedition.device");
                if (deviceName2 == null) {
                    deviceName2 = "";
                }
                GameConfig.showTooltips = true;
                // Three named devices in the high tier also lose dithering and get showFps and
                // leftHanded set.
                if (deviceName2.indexOf("DROID2") >= 0 || deviceName2.indexOf("HTC HERO S") >= 0 || deviceName2.indexOf("R800i") >= 0) {
                    RenderConfig.useDithering = false;
                    GameConfig.showFps = true;
                    GameConfig.leftHanded = true;
                }
            } else if (GLLib.getScreenWidth() == 480) {
                MidQualityConfig.update();
                MidQualityConfig.applyRenderFlags();
            } else if (GLLib.getScreenWidth() == 320) {
                LowQualityConfig.update();
                LowQualityConfig.applyRenderFlags();
            }
            // Restores the disclaimer flag saved by GameScreen.saveDisclaimerStatus, which
            // defaults to true.
            GameScreen.disclaimerShown = GameScreen.loadDisclaimerStatus();
            new StringBuilder("s_enterDisclaimer...").append(GameScreen.disclaimerShown);
            new StringBuilder("NVS.....link.....state..init...").append(GLLib.midlet.getProperty("URL-UPDATE"));
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // Runs outside the try, so the profile is initialised whenever tutorialEnabled is set,
        // even after a failed start-up step.
        if (GameConfig.tutorialEnabled) {
            DeviceProfile.initProfile();
        }
    }

    @Override
    final void prepareLoad() {
    }

    @Override
    public final void onTick() {
    }

    @Override
    public final void onExit() {
    }

    @Override
    final void update(final int n) {
        // Each tick tags GameScreen2, turns off usePending and asks StateManager to start loading
        // it.
        final GameScreen2 instance = GameScreen2.getInstance();
        instance.stateTag = "LBC";
        instance.usePending = false;
        StateManager.getInstance().startLoading(instance);
    }
}
