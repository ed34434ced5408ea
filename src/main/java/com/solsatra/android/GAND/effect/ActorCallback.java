package com.solsatra.android.GAND.effect;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.particle.Particle;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.particle.ParticleSpawner;

/**
 * Starts each particle of a table 49 effect around its emitter. Columns 3 and 4 give the spread
 * on x and y, 5 to 10 the velocity range (min, max) on x, y and z, 11 and 12 the life range in ms,
 * and 13 and 14 the weight range in hundredths. ActorListener draws the particles.
 */
public final class ActorCallback implements ParticleSpawner {
    private final int actorId;

    public ActorCallback(int actorId) {
        this.actorId = actorId;
    }

    private int column(int column) {
        return OdsTables.getIntValue(49, column, actorId);
    }

    private int roll(int minColumn, int maxColumn) {
        return MathUtil.randomIntInRange(column(minColumn), column(maxColumn) + 1);
    }

    @Override
    public final void spawn(Particle p, ParticleEmitter emitter) {
        int spreadX = column(3);
        int spreadY = column(4);
        float x = emitter.position.values[0] + MathUtil.randomIntInRange(-spreadX, spreadX + 1);
        float y = emitter.position.values[1] + MathUtil.randomIntInRange(-spreadY, spreadY + 1);
        p.position.set(x, y, emitter.position.values[2]);
        p.velocity.set(roll(5, 6), roll(7, 8), roll(9, 10));
        p.setLifetime(roll(11, 12));
        p.weight = roll(13, 14) / 100.0F;
    }
}
