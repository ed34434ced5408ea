/*
 * Keeps a shared list of particle emitters built from rows of table 49 and advances each of them
 * every tick through select, dropping any whose remainingTime is zero after its update.
 * createActor only builds an emitter; it is updated only after being handed to addActor on the
 * instance.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.gllib.particle.AccelerationModifier;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.particle.ParticleSpawner;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

public final class ActorManager implements Selector {

    public static ActorManager instance = new ActorManager();
    private ArrayList<ParticleEmitter> actors = new ArrayList();

    /**
     * Does not register the emitter; the caller must pass it to addActor for select to update it.
     */
    public static ParticleEmitter createActor(int actorIndex, ParticleSpawner emitterShape, Vector3 position) {
        ParticleEmitter actor = new ParticleEmitter(OdsTables.getIntValue(49, 1, actorIndex),
                OdsTables.getIntValue(49, 2, actorIndex), emitterShape, position);

        int accX = OdsTables.getIntValue(49, 16, actorIndex);
        int accY = OdsTables.getIntValue(49, 17, actorIndex);
        int accZ = OdsTables.getIntValue(49, 18, actorIndex);

        // An acceleration modifier is attached only when at least one of the three components from
        // columns 16 to 18 is nonzero.
        if (accX != 0 || accY != 0 || accZ != 0) {
            actor.addModifier(new AccelerationModifier(accX, accY, accZ));
        }

        return actor;
    }

    @Override
    public final void select(int timeStep) {
        // Walking from the end lets remove(i) drop an entry without shifting the entries not yet
        // visited.
        for (int i = actors.size() - 1; i >= 0; i--) {
            actors.get(i).update(timeStep);
            if (actors.get(i).remainingTime == 0) {
                actors.remove(i);
            }
        }
    }

    public final void addActor(ParticleEmitter actor) {
        actors.add(actor);
    }

    public final void removeActor(ParticleEmitter actor) {
        actors.remove(actor);
    }
}
