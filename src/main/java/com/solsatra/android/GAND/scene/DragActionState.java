/*
 * Adds a two-tween sequence on top of the timed phases of TimedActionState. When inherited phase
 * one completes, it spawns sparks and tweens originPoint toward targetPoint, then toward
 * returnPoint, and finally hands the owner to its host stage. While the sequence runs and neither
 * inherited phase is active, each update applies originPoint as the owner's scale. Starting either
 * inherited phase first cancels the sequence.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.actions.ParticleSkill;

public final class DragActionState extends TimedActionState {
    private boolean phaseActive;
    private Vec3 originPoint = new Vec3();
    public int phaseOneDuration;
    public int phaseTwoDuration;
    public Vec3 targetPoint = new Vec3();
    public Vec3 returnPoint = new Vec3();
    private Tween targetTween;
    private Tween returnTween;

    public DragActionState(GameEntity entity, Vec3 origin) {
        super(entity);
        originPoint.copy(origin);
        // Replaces the inherited 5000 ms default used by the inherited phase tweens.
        setDuration(8000);
    }

    /**
     * Marks both tweens as not running and drops the references, so onComplete can no longer match
     * a stale tween against targetTween or returnTween.
     */
    private void resetPhases() {
        if (targetTween != null) {
            targetTween.running = false;
            targetTween = null;
        }
        if (returnTween != null) {
            returnTween.running = false;
            returnTween = null;
        }
        phaseActive = false;
    }

    @Override
    public final void beginPhaseOne() {
        resetPhases();
        super.beginPhaseOne();
    }

    @Override
    public final void beginPhaseTwo() {
        resetPhases();
        super.beginPhaseTwo();
    }

    @Override
    protected final void finishPhaseOne() {
        // The inherited step clears phase one and places the owner at the end point before the
        // sparks and the first tween start; the cast requires the owner to be a ParticleSkill.
        super.finishPhaseOne();
        ((ParticleSkill) super.getBehaviorOwner()).spawnSparks(16);
        phaseActive = true;
        targetTween = GeomUtil.startTweenCallback(originPoint, targetPoint, 0, phaseOneDuration, 0.0F, this);
    }

    @Override
    public final void update(int dt) {
        // Scale is only written between the inherited phases, so it never competes with the
        // position updates the parent makes during a phase.
        if (phaseActive && !phaseOneActive && !phaseTwoActive) {
            ((ParticleSkill) super.getBehaviorOwner()).setScale(originPoint.x, originPoint.y, originPoint.z);
        }
        
        super.update(dt);
    }

    @Override
    public final void onComplete(Tween anim) {
        // Tweens are told apart by identity: the target tween chains into the return tween, the
        // return tween ends the sequence, and any other tween goes to the inherited phase
        // handling.
        if (targetTween == anim) {
            targetTween = null;
            phaseActive = true;
            returnTween = GeomUtil.startTweenCallback(originPoint, returnPoint, 0, phaseTwoDuration, 0.0F, this);
        } else if (returnTween == anim) {
            returnTween = null;
            GameStage stage = owner.getHost();
            // An owner with no host stage still finishes the sequence, but no stage is notified.
            if (stage != null) {
                stage.onElementAdded(owner);
            }
            phaseActive = false;
        } else {
            super.onComplete(anim);
        }
    }
}
