/*
 * The rotating flag is set on entry and whenever a phase animation is built, and is cleared when
 * phase one's tween completes. While it is set, update spins the owner about Z at 80 degrees per
 * second before the base update runs. Phase one tilts the main layer 15 degrees on Y, and phase
 * two levels it and removes the emitter that onComplete stored in textureRef.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;

/**
 * State with a 5000 ms duration that spins the main layer while rotating. When phase one ends, it
 * attaches a particle emitter and sparks. On completion it hands over to BounceBehavior.
 */
public final class TimedBonusScene extends TimedActionState implements TweenListener
{
    private boolean rotating = false;
    
    @Override
    public final void beginPhaseOne() {
        super.beginPhaseOne();
        ((TimerActor)this.owner).mainLayer.setRotationY(15.0f);
    }
    
    @Override
    public final void beginPhaseTwo() {
        super.beginPhaseTwo();
        final TimerActor timerActor = (TimerActor)this.owner;
        timerActor.mainLayer.setRotationY(0.0f);
        // textureRef holds the emitter added when phase one finished; it is detached here and then
        // cleared.
        timerActor.particleController.removeActor(timerActor.textureRef);
        timerActor.textureRef = null;
    }
    
    @Override
    protected final Tween createPhaseAnimation() {
        this.rotating = true;
        return super.createPhaseAnimation();
    }
    
    public TimedBonusScene(final GameEntity gameEntity) {
        super(gameEntity);
        // The duration is in milliseconds.
        this.setDuration(5000);
    }
    
    @Override
    protected final Wanderer getBehaviorOwner() {
        return (TimerActor)this.owner;
    }
    
    @Override
    public final void update(final int n) {
        if (this.rotating) {
            final TimerActor timerActor;
            (timerActor = (TimerActor)this.owner).setRotationZ((80.0f * n / 1000.0f + timerActor.getRotationZ()) % 360.0f);
        }
        super.update(n);
    }
    
    @Override
    protected final void notifyCompleted() {
        final TimerActor timerActor;
        // The bounce state is installed on the owner before applyScaledOffset runs.
        final BounceBehavior bounceBehavior = new BounceBehavior(timerActor = (TimerActor)this.owner);
        timerActor.changeState(bounceBehavior);
        bounceBehavior.applyScaledOffset();
    }
    
    @Override
    public final void onComplete(final Tween tween) {
        // The flag is read before super.onComplete runs, so the branch uses its value from before
        // that call.
        final boolean phaseOneActive = this.phaseOneActive;
        super.onComplete(tween);
        if (phaseOneActive) {
            this.rotating = false;
            final TimerActor timerActor = (TimerActor)this.owner;
            // The emitter, its callback and its listener all use the same table value, and the
            // emitter is placed at the owner's current position.
            final int n = OdsTables.getIntValue(46, 0, 12);
            final Vector3 vector3 = new Vector3(timerActor.getX(), timerActor.getY(), timerActor.getZ());
            final ParticleEmitter actor = ActorManager.createActor(n, new ActorCallback(n), vector3);
            actor.observer = new ActorListener(n);
            timerActor.particleController.addActor(actor);
            timerActor.textureRef = actor;
            // 64 sparks are spawned together with the emitter.
            timerActor.spawnSparks(64);
        }
    }
    
    @Override
    public final void onEnter() {
        this.rotating = true;
    }
}
