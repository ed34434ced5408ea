/*
 * Places each new spark of a collectable's emitter at a random point within 20 of the
 * collectable's current position, with a random velocity of up to 70 per axis, a random lifetime
 * and a random weight that SparkRenderer uses as the size.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.particle.ParticleSpawner;

final class ParticleInitializer implements ParticleSpawner {
    private Collectable owner;

    public ParticleInitializer(Collectable collectable) {
        this.owner = collectable;
    }

    @Override
    public final void spawn(Particle p, ParticleEmitter em) {
        float baseX = owner.position.x;
        float baseY = owner.position.y;
        // A random integer divided by 1000, giving about 0.3 to 1.0.
        p.weight = (float) MathUtil.randomIntInRange(0x12C, 0x3E9) / 1000.0F;
        p.position.set(baseX + (float) MathUtil.randomIntInRange(-20, 20),
                baseY + (float) MathUtil.randomIntInRange(-20, 20), 0.0F);
        p.velocity.set((float) MathUtil.randomIntInRange(-70, 70),
                (float) MathUtil.randomIntInRange(-70, 70), 0.0F);
        p.setLifetime(MathUtil.randomIntInRange(0x2BC, 0x44C));
    }
}
