/*
 * Runs a 20-second attract sequence. Each tick advances a particle emitter and may fire a pulse,
 * and after 20000 ms the state hands over to a reversed FadeOutState. Pulses come in two bursts of
 * four, at 7000 and 14000 ms. A tick that pulses skips the gradient overlay in draw, which makes
 * it flicker.
 */
package com.solsatra.android.GAND.board.transition;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;

public final class AttractState extends TransitionState
{
    private long elapsed;
    private static final int[] pulseDelays;
    private int stage;
    private ParticleEmitter particles;
    private TransitionScreen owner;
    private int pulseCount;
    private int pulseInterval;
    private boolean pulsing;
    
    public AttractState(final TransitionScreen owner) {
        this.stage = 0;
        this.pulseCount = 0;
        this.pulseInterval = 100;
        this.pulsing = false;
        this.owner = owner;
    }
    
    @Override
    public final void select(final int n) {
        this.elapsed += n;
        if (this.elapsed >= 20000L) {
            this.owner.setState(new FadeOutState(this.owner, true));
        }
        else {
            // particles is only created in onEnter, so this state must be entered through setState
            // before select runs.
            this.particles.update(n);
            this.pulsing = false;
            if (this.stage < 2 && this.pulseCount <= 3) {
                // Pulse k fires once elapsed reaches the stage delay plus 100 ms times k, so stage
                // 0 fires at 7000, 7100, 7200 and 7300. At most one pulse fires per tick.
                if (this.elapsed >= AttractState.pulseDelays[this.stage] + this.pulseInterval * this.pulseCount) {
                    if (this.pulseCount == 0) {
                        if (this.stage == 0) {
                            SoundManager.playSound(4, GLLib.getScreenWidth() >> 1);
                        }
                        else {
                            SoundManager.playSound(5, GLLib.getScreenWidth() >> 1);
                        }
                    }
                    this.pulsing = true;
                    ++this.pulseCount;
                }
            }
            else {
                // Reached once a stage's fourth pulse is done. From stage 2 on, every tick lands
                // here.
                ++this.stage;
                this.pulseCount = 0;
            }
        }
    }
    
    @Override
    final void onEnter() {
        final AttractParticleSpawner particleSpawner = new AttractParticleSpawner(this);
        (this.particles = new ParticleEmitter(20000, 300.0f, particleSpawner, new Vector3(0.0f, 0.0f, 950.0f))).observer = new TrailRenderer();
        this.elapsed = 0L;
        this.stage = 0;
        SoundManager.playSound(2, GLLib.getScreenWidth() >> 1);
    }
    
    @Override
    final void onExit() {
        SoundManager.setChannelVolume(2, 500);
    }
    
    @Override
    public final void draw() {
        if (!this.pulsing) {
            this.owner.drawFade(this.owner.colorBottom, this.owner.colorMid, this.owner.colorTop);
        }
    }
    
    static {
        pulseDelays = new int[] { 7000, 14000 };
    }
}
