/*
 * Runs the main play loop behind a fade scene. On entry it opens the upgrade menu screens,
 * requeues input, disables saving, locks the camera, restarts traffic and spawns movers. Each
 * update ticks the fade; when it times out, the state grants the start bonus, unlocks the camera
 * and drops the scene. It then drives timers, online sync, traffic, input, city, sound, screens,
 * analytics and progression in a fixed order. onExit releases any fade that is left and restores
 * saving, camera and menu locks.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.screen.LeaderboardMenu;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screens.FadeScreen;
import com.solsatra.gllib.anim.Sprite;

/**
 * Singleton. The fade scene is built in the constructor, and again by getInstance once dropped;
 * it is dropped either when it times out or when the state exits.
 */
public final class GameplayState extends GameState {
    private static GameplayState instance = null;

    FadeScreen scene;

    public static synchronized GameplayState getInstance() {
        if (instance == null) {
            instance = new GameplayState();
        } else if (instance.scene == null) {
            instance.scene = new FadeScreen();
        }
        return instance;
    }

    public GameplayState() {
        scene = new FadeScreen();
    }

    public static void cleanupCache() {
        MainMenu.getInstance().onBack();
    }

    @Override
    public final void onEnter() {
        ScreenManager.pushScreenById(33, false);
        ScreenManager.pushScreenById(81, false);
        ScreenManager.openMenu(81);
        UpgradeMenu2 menu = UpgradeMenu2.getInstance();
        menu.setAllEnabled(true);
        menu.transition(true, false);
        menu.rebuildItems();
        menu.refreshAllItems();
        menu.setLocked(false);
        InputManager.requeueAll();
        Sprite.clearIntBuffers();
        // Saving stays off while this state is active; onExit turns it back on.
        SaveManager.setSaveEnabled(false);
        scene.beginFade();
        CityManager.getInstance().cityView.transitionEnabled = false;
        CameraController.setLocked(true);
        // Stopping before starting makes traffic begin again from a stopped state, whatever it was
        // doing before.
        TrafficManager.getInstance().stop();
        TrafficManager.getInstance().start();
        PathRouter.getInstance().spawnMovers();
        LeaderboardMenu.getInstance().onBack();
    }

    @Override
    public final void onTick() {
        // The fade renders before the base draw pass. After a timeout, the scene is null and only
        // the base pass runs.
        if (scene != null) {
            scene.render();
        }
        super.onTick();
    }

    @Override
    public final void onExit() {
        if (scene != null) {
            scene.release();
            scene = null;
        }
        SaveManager.setSaveEnabled(true);
        CityManager.getInstance().cityView.transitionEnabled = true;
        CameraController.setLocked(false);
        UpgradeMenu2.getInstance().setLocked(false);
    }

    @Override
    final void prepareLoad() {
    }

    @Override
    final void update(int elapsed) {
        CityManager cityMgr = CityManager.getInstance();
        if (scene != null) {
            scene.tick();
            // This branch runs once, because the scene is nulled afterwards and later updates skip
            // the fade.
            if (scene.timedOut) {
                scene.release();
                // The returned instance is discarded, so only the side effects of getInstance on
                // first use matter; the bonus call itself is static.
                EventRewardDispatcher.getInstance();
                EventRewardDispatcher.grantStartBonus(cityMgr.currentCity);
                CameraController.setLocked(false);
                scene = null;
            }
        }
        TimerManager.getInstance().update();
        OnlineManager.update(elapsed);
        TrafficManager.getInstance().update(elapsed);
        InputManager.update();
        cityMgr.tick(elapsed);
        SoundManager.update();
        // viewDirty is cleared after the city tick, so any change the tick made to the view is not
        // carried into the next frame's flag.
        cityMgr.cityView.viewDirty = false;
        ScreenManager.update(elapsed);
        AnalyticsTracker.getInstance().select(elapsed);
        Progression.getInstance().addAccumulated(elapsed);
    }
}
