/*
 * Base state for moving a ParticleEmitter. Each update may spawn a trail particle from a shared
 * pool and tick items, then advances the emitter. It then eases the heading toward the direction
 * of travel and applies it to mainLayer and shadow. Subclasses start the move in onEnter and put
 * the next state in onStep. Input checks report false, and isHeld and setOwner are final.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.minigame.TimedEffect;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.math.MathUtil;

public abstract class MoveAction extends BaseActionState {
    private ParticleEmitter target;

    public MoveAction(ParticleEmitter target) {
        super(target);
        this.target = target;
    }

    /** Called when the emitter arrives; a state with no next step keeps this default. */
    public void onStep() {
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public void update(int dt) {
        // Same as !tutorialEnabled || !highQualityLightingEnabled, so particles and item ticks
        // skip only with the tutorial on and high-quality lighting on.
        if ((GameConfig.tutorialEnabled && !DeviceProfile.highQualityLightingEnabled) || !GameConfig.tutorialEnabled) {
            ParticleEmitter effect = this.target;

            float x = effect.getX();
            float y = effect.getY();
            // A particle is spawned when none is active or the newest is farther than RENDER_LAYER
            // from the emitter.
            if (effect.activeItems.size() == 0 || GeomUtil.distanceBetween(x, y, effect.activeItems.get(effect.activeItems.size() - 1).shape.posX, effect.activeItems.get(effect.activeItems.size() - 1).shape.posY) > ParticleEmitter.RENDER_LAYER) {
                TimedEffect p = null;
                // Taken from the end of the shared static pool; an empty pool means no particle
                // this tick rather than a new allocation.
                if (ParticleEmitter.pool.size() != 0) {
                    p = ParticleEmitter.pool.get(ParticleEmitter.pool.size() - 1);
                    ParticleEmitter.pool.remove(ParticleEmitter.pool.size() - 1);
                }
                if (p != null) {
                    float rotation = effect.heading;
                    // Looping emitters rotate their particles by an extra 180 degrees.
                    p.reset(x, y, (effect.looping ? 180 : 0) + rotation, 0.4f);
                    effect.activeItems.add(p);
                }
            }
            this.target.tickItems(dt);
        }
        this.target.advance(dt);
        ParticleEmitter effect2 = this.target;
        // Without movement since lastX and lastY, the heading and layers are left unchanged.
        if (effect2.lastX == effect2.getX() && effect2.lastY == effect2.getY()) {
            return;
        }
        if (effect2.looping) {
            // Looping emitters take the angle from the current position back to the last one, the
            // reverse of the other branch; the factor 180 over piApprox converts to degrees.
            effect2.targetHeading = (GeomUtil.angleBetween(effect2.getX(), effect2.getY(), effect2.lastX, effect2.lastY) * 180.0f) / MathUtil.piApprox;
        } else {
            effect2.targetHeading = (GeomUtil.angleBetween(effect2.lastX, effect2.lastY, effect2.getX(), effect2.getY()) * 180.0f) / MathUtil.piApprox;
        }
        // Unwrap the angle so it eases the short way round
        if (Math.abs(effect2.targetHeading - effect2.heading) > 181.0f) {
            // Example: heading 170 against a target of -170 differs by 340, so heading becomes -190
            // and eases only 20 degrees.
            effect2.heading += (effect2.targetHeading - effect2.heading > 0.0f ? 360.0f : -360.0f);
        }
        // Example: durationScale 100 and dt 20 give ratio 5, so heading 0 toward target 90 becomes
        // (0 * 4 + 90) / 5 = 18; a ratio of 2 or less, or a heading at or below -360, snaps
        // straight to the target.
        float ratio = effect2.durationScale / dt;
        if (ratio > 2.0f && effect2.heading > -360.0f) {
            effect2.heading = ((effect2.heading * (ratio - 1.0f)) + effect2.targetHeading) / ratio;
        } else {
            effect2.heading = effect2.targetHeading;
        }
        effect2.mainLayer.scaleLayer(effect2.heading);
        effect2.shadow.scaleLayer(effect2.heading);
    }

    @Override
    public final void onMessage(GroupNode newGroup) {
    }

    @Override
    public void draw() {
        this.target.refreshVisual();
    }

    @Override
    public boolean isPressed() {
        return false;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public final boolean isHeld() {
        return false;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public final void setOwner(GameEntity owner) {
        // Target is assigned before the base setOwner, the reverse of BaseAction's order; a
        // non-ParticleEmitter owner throws ClassCastException.
        this.target = (ParticleEmitter) owner;
        super.setOwner(owner);
    }
}
