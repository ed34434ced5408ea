/*
 * Moves its owner, cast to Wanderer, from a start point to an end point in one of two timed
 * phases. Each phase is driven by a tween that reports back through onComplete. Starting one phase
 * cancels the other, and while a phase is active each update places the owner at startPoint; every
 * update also ticks the first overlay item. Completing phase one snaps the owner to the end point,
 * and completing phase two does the same and then removes the owner from the current city.
 * setPoints must be called before a phase starts, since both points start out null.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GroupNode;

import java.util.ArrayList;

public class TimedActionState extends BaseActionState implements TweenListener {
    /**
     * Read by DragActionState; after either begin method, at most one of the two flags is true.
     */
    boolean phaseOneActive = false;
    boolean phaseTwoActive = false;
    
    /**
     * Tween length in milliseconds for both phases.
     */
    private int durationMs = 5000;
    private Tween phaseOneAnim;
    private Tween phaseTwoAnim;
    private Vec3 startPoint;
    private Vec3 endPoint;

    public TimedActionState(GameEntity entity) {
        super(entity);
    }

    @Override
    public final void onUpdate() {
    }

    public void beginPhaseOne() {
        phaseOneActive = true;
        if (phaseTwoActive) {
            phaseTwoActive = false;
            phaseTwoAnim.running = false;
            phaseTwoAnim = null;
        }
        phaseOneAnim = createPhaseAnimation();
    }

    public void beginPhaseTwo() {
        phaseTwoActive = true;
        if (phaseOneActive) {
            phaseOneActive = false;
            phaseOneAnim.running = false;
            phaseOneAnim = null;
        }
        phaseTwoAnim = createPhaseAnimation();
    }

    protected Tween createPhaseAnimation() {
        // startPoint is reset to the owner's current position, so a phase begins where the owner
        // stands, and startPoint is the vector handed to the tween.
        startPoint.copy(getBehaviorOwner().getPositionVec());
        return GeomUtil.startTweenCallback(startPoint, endPoint, 0, durationMs, 0.0F, this);
    }

    protected void finishPhaseOne() {
        phaseOneActive = false;
        phaseOneAnim = null;
        getBehaviorOwner().mainLayer.setPosition(endPoint);
    }

    /**
     * Overridable hook run at the end of phase two; the default removes the owner from the current
     * city.
     */
    protected void notifyCompleted() {
        CityManager.getInstance().currentCity.removeEntity(getBehaviorOwner());
    }

    protected Wanderer getBehaviorOwner() {
        return (Wanderer) owner;
    }

    @Override
    public void update(int dt) {
        if (phaseOneActive || phaseTwoActive) {
            // The owner is placed at startPoint, the vector passed to the tween, on every update
            // during a phase.
            getBehaviorOwner().mainLayer.setPosition(startPoint);
        }
        
        ArrayList<Sprite> items = owner.overlayStyle.items;
        if (!items.isEmpty()) {
            items.get(0).select(dt);
        }
    }

    @Override
    public final void draw() {
        getBehaviorOwner().playEffect();
    }

    @Override
    public final boolean isPressed() {
        return false;
    }

    @Override
    public final boolean isReleased() {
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
    public final void onExit() {
    }

    public final void setDuration(int duration) {
        durationMs = duration;
    }

    public final void setPoints(Vec3 start, Vec3 end) {
        // Keeps the caller's vectors by reference, not copies, so createPhaseAnimation writes into
        // the caller's start vector.
        startPoint = start;
        endPoint = end;
    }

    @Override
    public void onComplete(Tween anim) {
        // Phase one is checked first; if neither flag is set, for example after finishPhaseOne,
        // the call does nothing.
        if (phaseOneActive) {
            finishPhaseOne();
        } else if (phaseTwoActive) {
            phaseTwoActive = false;
            phaseTwoAnim = null;
            getBehaviorOwner().mainLayer.setPosition(endPoint);
            notifyCompleted();
        }
    }

    @Override
    public final void onMessage(GroupNode msg) {
    }
}
