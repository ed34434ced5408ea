/*
 * Shows a centered splash image that fades out over two seconds while the city camera eases in,
 * then sets timedOut five seconds after the fade ends. init builds the overlay and beginFade
 * starts the fade, locks input and tweens camera distance and zoom. tick moves alpha toward zero
 * each frame, and render queues the overlay while any of it is visible. release frees the image,
 * unlocks input and snaps the camera to the values its tweens end on.
 */
package com.solsatra.android.GAND.screens;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.shader.Lifecycle;
import com.solsatra.android.GAND.render.ImageRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.state.GameScreen2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;

/**
 * Splash overlay that fades out while the camera zooms in.
 */
public final class FadeScreen implements Lifecycle {
    private ImageRenderer overlay;
    private int alpha = 255;
    /**
     * Zero until beginFade runs, which keeps tick from starting the timeout early; once the fade
     * ends it holds the time the fade finished.
     */
    private long fadeStartTime = 0;
    private boolean fading = false;
    public boolean timedOut = false;

    public final void init(Texture image) {
        overlay = new ImageRenderer(image, (GLLib.getScreenWidth() / 2 - GameScreen2.halfIconWidth),
                (GLLib.getScreenHeight() / 2 - GameScreen2.halfIconHeight), 20);
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onResume() {
        // Resuming marks the screen as timed out without waiting for the fade or the five second
        // timeout.
        timedOut = true;
    }

    public final void tick() {
        if (fading) {
            // Fraction of the 2000 ms fade that has passed: at 1000 ms it is 0.5, giving alpha 255
            // - 127 = 128.
            float elapsed = (System.currentTimeMillis() - fadeStartTime) / 2000.0f;
            if (elapsed >= 1.0f) {
                fading = false;
                alpha = 0;
                fadeStartTime = System.currentTimeMillis(); // start the 5s timeout
            } else {
                alpha = 255 - (int) (elapsed * 255);
                if (alpha < 0)
                    alpha = 0;
            }
        } else if (fadeStartTime != 0 && System.currentTimeMillis() >= fadeStartTime + 5000L) {
            // 5 seconds after the fade ended
            timedOut = true;
        }
    }

    public final void release() {
        if (overlay != null) {
            overlay.image.release(false);
            overlay = null;
        }
        InputManager.setLocked(false);
        // Sets the camera to the same distance and zoom that the beginFade tweens end on, so the
        // result matches a finished tween.
        CameraController camera = CityManager.getInstance().cityView;
        camera.setDistance(2200.0f);
        camera.setZoom(40.0f);
    }

    public final void render() {
        if (alpha == 0 || overlay == null)
            return;
        overlay.alpha = alpha;
        RenderLayers.addDrawable(overlay, 120);
    }


    public final void beginFade() {
        CameraController camera = CityManager.getInstance().cityView;
        fading = true;
        fadeStartTime = System.currentTimeMillis();
        // Distance is first set to the tween's start value; both tweens then use 5000, the same
        // length as the timeout that follows the fade.
        camera.setDistance(2800.0f);
        camera.tweenDistance(2800.0f, 2200.0f, 5000, 2);
        camera.tweenZoom(57.0f, 40.0f, 5000, 2);
        camera.listener = this;
        InputManager.setLocked(true);
    }
}
