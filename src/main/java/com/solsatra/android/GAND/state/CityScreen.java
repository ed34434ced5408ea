/*
 * Runs the city view state, which plays a fade while the city simulation ticks and then hands
 * control to GameScreen. onEnter resets the shared city camera and starts spawning, traffic and
 * movers. update advances the fade and CityManager, and once the fade times out it grants the
 * start bonus and requests the switch. onExit restores the sprite and camera flags that onEnter
 * and onTick changed.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screens.FadeScreen;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.analytics.StatsReporter;

public final class CityScreen extends GameState {
    private static CityScreen instance;
    FadeScreen fadeScreen;

    static {
        CityScreen.instance = null;
    }

    public CityScreen() {
        this.fadeScreen = new FadeScreen();
    }

    public static synchronized CityScreen getInstance() {
        if (CityScreen.instance == null) {
            CityScreen.instance = new CityScreen();
        }
        return CityScreen.instance;
    }

    @Override
    public final void onEnter() {
        // Forces the default scale and cancels the distance, scale, yaw and zoom tweens, so the
        // city opens from a fixed view whatever motion the previous state left running.
        final CameraController cityView = CityManager.getInstance().cityView;
        cityView.setScale(DeviceProfile.defaultScale);
        cityView.stopDistanceTween();
        cityView.stopScaleTween();
        cityView.stopYawTween();
        cityView.stopZoomTween();
        this.fadeScreen.beginFade();
        com.solsatra.android.GAND.screen.GuiElement.setCurrent(null, 0.0f, 0.0f);
        // Fills the current city once, then starts the traffic and path movers that run on it.
        SpawnManager.getInstance().refillOnce(CityManager.getInstance().currentCity, true);
        TrafficManager.getInstance().start();
        PathRouter.getInstance().spawnMovers();
        cityView.transitionEnabled = false;
        // Reports the duration of the event timer that ScreenFactory.onEnter starts with the same
        // id.
        StatsReporter.sendEventDuration(108491);
    }

    @Override
    public final void onTick() {
        CityManager.getInstance().draw();
        // Sprites are drawn scaled but not transformed here; onExit switches transformation back
        // on.
        SpritePool.setTransformedEnabled(false);
        SpritePool.setScaledEnabled(true);
        SpritePool.drawAll();
        RenderLayers.addDrawable(ScreenManager.getInstance(), 121);
        // update sets fadeScreen to null once it times out, so drawing has to cope with a missing
        // fade.
        if (this.fadeScreen != null) {
            this.fadeScreen.render();
        }
        RenderLayers.drawAll();
    }

    @Override
    public final void onExit() {

        SpritePool.setTransformedEnabled(true);
        SpritePool.setScaledEnabled(true);
        CityManager.getInstance().cityView.transitionEnabled = true;
        // Dropping the singleton makes the next getInstance build a new screen with a fresh
        // FadeScreen.
        CityScreen.instance = null;
        if (this.fadeScreen != null) {
            this.fadeScreen.release();
        	this.fadeScreen = null;
        }
    }

    @Override
    final void prepareLoad() {
    }

    @Override
    final void update(final int n) {
        this.fadeScreen.tick();
        final CityManager cityManager = CityManager.getInstance();
        cityManager.cityView.viewDirty = false;
        cityManager.tick(n);
        // On timeout the start bonus for the current city is granted before the switch to
        // GameScreen is requested and the camera is unlocked.
        if (this.fadeScreen.timedOut) {
            this.fadeScreen.release();
            EventRewardDispatcher.getInstance();
            EventRewardDispatcher.grantStartBonus(CityManager.getInstance().currentCity);
            StateManager.getInstance().requestSwitch(GameScreen.getInstance());
            CityManager.getInstance();
            CameraController.setLocked(false);
            this.fadeScreen = null;
        }
    }
}
