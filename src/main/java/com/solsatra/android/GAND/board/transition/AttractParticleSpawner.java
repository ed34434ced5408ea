/*
 * Places each attract-mode particle at a random point in world space around the city view, moving
 * fast along x and toward lower z. The world bounds are cached in four fields and rebuilt from the
 * city camera whenever that camera reports a change.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.particle.ParticleSpawner;

final class AttractParticleSpawner implements ParticleSpawner
{
    /**
     * Cached world bounds. A minX of 0 also means "not yet computed", so a real bound of 0 forces
     * a rebuild on every spawn.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    
    public AttractParticleSpawner(final AttractState attractState) {
        this.minX = 0;
        this.maxX = 0;
        this.minY = 0;
        this.maxY = 0;
    }
    
    @Override
    public final void spawn(final Particle particle, final ParticleEmitter particleEmitter) {
        final CameraController cityView = CityManager.getInstance().cityView;
        // Spawn bounds cover the visible area widened by half a screen on each side.
        if (this.minX == 0 || cityView.viewDirty) {
            final int screenWidth = GLLib.getScreenWidth();
            this.minX = (int)cityView.screenToWorld(-screenWidth / 2, 0.0f)[0];
            this.maxX = (int)cityView.screenToWorld(screenWidth / 2 + screenWidth, 0.0f)[0];
            // The y bounds come from the top and bottom screen edges at the screen's horizontal
            // center.
            this.minY = (int)cityView.screenToWorld(screenWidth / 2, 0.0f)[1];
            this.maxY = (int)cityView.screenToWorld(screenWidth / 2, GLLib.getScreenHeight())[1];
        }
        particle.position.set((float)MathUtil.randomIntInRange(this.minX, this.maxX), (float)MathUtil.randomIntInRange(this.minY, this.maxY), particleEmitter.position.values[2]);
        // For example, factor 8 gives velocity (480, 0, -3200). The z coordinate starts at the
        // emitter's z.
        final int factor = MathUtil.randomIntInRange(7, 10);
        particle.velocity.set(60 * factor, 0.0f, -400 * factor);
        particle.setLifetime(20000);
    }
}
