/*
 * Draws each spark of a collectable's emitter as frame 198 of the collectable's sheet, sized by
 * the particle's weight and remaining life.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleObserver;

final class SparkRenderer extends ParticleObserver {
    private Collectable owner;

    public SparkRenderer(Collectable collectable) {
        this.owner = collectable;
    }

    @Override
    public final void onUpdate(Particle p) {
        Vector3 pos;

        // Sparks are skipped when the current render layer uses a target.
        if (!RenderLayers.currentLayerUsesTarget()) {
            pos = p.position;
            // Full weight while life is at least a third of startLife, then linear down, so life
            // at one sixth of startLife gives half the weight.
            float ageRatio = 3.0F * p.life / p.startLife;
            if (ageRatio > 1.0F) {
                ageRatio = 1.0F;
            }
            float size = ageRatio * p.weight;
            SpriteLoader.getSprite(owner.sheetId).drawFrameScaled(198, pos.values[0], pos.values[1], size, size, 0.0F);
        }
    }
}
