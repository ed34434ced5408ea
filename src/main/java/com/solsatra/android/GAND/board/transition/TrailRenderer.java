/*
 * Draws each particle as a triangle streak shaped by its velocity and sized by the city camera's
 * zoom, and ends particles once their z drops below 0. All work happens only while the current
 * render layer uses a target. The zoom-based scale is cached and recomputed only when the camera
 * scale changes.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleObserver;

public final class TrailRenderer extends ParticleObserver
{
    /**
     * Half-width of a streak's base along x, before scaling.
     */
    private static int segmentCount;
    private float lastScale;
    private int frameCounter;
    private int framePeriod;
    private float trailScale;
    
    public TrailRenderer() {
        this.lastScale = 1.0f;
        this.frameCounter = 0;
        this.framePeriod = 10;
        this.trailScale = 1.0f;
    }
    
    @Override
    public final void onUpdate(final Particle particle) {
        if (RenderLayers.currentLayerUsesTarget()) {
            if (this.lastScale != CityManager.getInstance().cityView.getScale()) {
                final float scale = CityManager.getInstance().cityView.getScale();
                // When scale equals zoomMin the factor is 1, giving trailScale 0.075. Larger
                // scales shrink it.
                this.trailScale = 1.0f - scale + CameraController.zoomMin;
                this.trailScale *= 0.075f;
                this.lastScale = scale;
            }
            final Vector3 position = particle.position;
            final Vector3 velocity = particle.velocity;
            BatchRenderer.setColorRgb(1895825407);
            // With the tutorial flag set, only the first frames of each period draw the streak.
            if ((GameConfig.tutorialEnabled && this.frameCounter < DeviceProfile.antialiasLevel) || !GameConfig.tutorialEnabled) {
                // Example with velocity (480, 0, -3200) and trailScale 0.075: the base corners sit
                // at x+31.5 and x+40.5, and the apex sits 240 higher in z.
                BatchRenderer.drawTriangle(this.trailScale * (-TrailRenderer.segmentCount + velocity.values[0]) + position.values[0], position.values[1], position.values[2], this.trailScale * (TrailRenderer.segmentCount + velocity.values[0]) + position.values[0], position.values[1], position.values[2], position.values[0], position.values[1], position.values[2] - velocity.values[2] * this.trailScale);
            }
            if (position.values[2] < 0.0f) {
                // The streak for this update is still drawn before the particle ends.
                particle.setLifetime(0);
            }
            if (GameConfig.tutorialEnabled) {
                // The counter belongs to this renderer and advances once per onUpdate call, not
                // once per frame. It wraps at framePeriod (10).
                ++this.frameCounter;
                if (this.frameCounter == this.framePeriod) {
                    this.frameCounter = 0;
                }
            }
        }
    }
    
    static {
        TrailRenderer.segmentCount = 60;
    }
}
