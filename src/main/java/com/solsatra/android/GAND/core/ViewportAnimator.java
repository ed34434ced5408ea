package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;

/** Animates node scale/position using tweens. */
public final class ViewportAnimator implements TweenListener {

    /**
     * Created on the first getInstance call. The constructor is public, so other instances can
     * still exist alongside this one.
     */
    private static ViewportAnimator instance;

    /**
     * Each value sits in a one-element array; these arrays are the handles passed to
     * GeomUtil.removeEffectsFor in reset.
     */
    public ViewportAnimator() {
        scaleTarget = new float[1];
        scaleCurrent = new float[1];
        posXStart = new float[1];
        posXFinal = new float[1];
        posYStart = new float[1];
        posYFinal = new float[1];
        selfTweenX = new float[1];
        selfTweenY = new float[1];
    }

    public static ViewportAnimator getInstance() {
        if (instance == null) {
            instance = new ViewportAnimator();
        }
        return instance;
    }

    public static final int screenWidth = GLLib.Ip();
    public static final int screenHeight = GLLib.Iq();
    /**
     * The shift halves with integer truncation before widening to float, e.g. a width of 481 gives
     * 240.0.
     */
    public static final float halfScreenWidth = screenWidth >> 1;
    public static final float halfScreenHeight = screenHeight >> 1;

    public GroupNode target;
    public boolean releaseTarget;
    public float[] scaleTarget;
    public float[] scaleCurrent;
    public float[] posXStart;
    public float[] posXFinal;
    public float[] posYStart;
    public float[] posYFinal;
    public float[] selfTweenX;
    public float[] selfTweenY;

    /**
     * Tween finished: snap the target node to its final values and release it.
     */
    @Override
    public final void onComplete(Tween tween) {
        // Ends with scale and position at their final values. When releaseTarget is set, the node
        // is also stopped and queued for removal. target is cleared either way.
        if (target != null) {
            target.setX(posXFinal[0]);
            target.setY(posYFinal[0]);
            target.scale = scaleTarget[0];
            if (releaseTarget) {
                target.setRunningState(false);
                InputManager.scheduleRemoval(target);
                target = null;
            }
            target = null;
        }
    }

    /**
     * 将计算后的缩放和位置值应用到目标节点。
     */
    public final void applyTransform() {
        if (target != null) {
            // With both flags on, scaling is skipped and the node jumps straight to its final
            // position.
            if (GameConfig.tutorialEnabled && DeviceProfile.rimLightEnabled) {
                target.setX(posXFinal[0]);
                target.setY(posYFinal[0]);
                return;
            }
            // Writes only while start and final differ in position or scale. Otherwise the node
            // keeps its current values.
            if (posXStart[0] != posXFinal[0] || posYStart[0] != posYFinal[0] || scaleCurrent[0] != scaleTarget[0]) {
                target.scale = scaleCurrent[0];
                // Divides the position, taken relative to the screen centre, by the current scale.
                // For example, with half width 240, posXStart 0 and scale 2: (0+240)/2-240 = -120.
                target.setX((posXStart[0] + halfScreenWidth) / scaleCurrent[0] - halfScreenWidth);
                target.setY((posYStart[0] + halfScreenHeight) / scaleCurrent[0] - halfScreenHeight);
                return;
            }
        }
    }

    /**
     * 重置：清理tween效果，恢复目标节点最终状态，释放节点。
     */
    public final void reset() {
        if (target != null) {
            target.setX(posXFinal[0]);
            target.setY(posYFinal[0]);
            target.scale = scaleTarget[0];
            if (releaseTarget) {
                target.setRunningState(false);
                InputManager.scheduleRemoval(target);
            }
            target = null;
        }
        // Cancels effects keyed on these arrays, even when no target was set.
        GeomUtil.removeEffectsFor(scaleCurrent);
        GeomUtil.removeEffectsFor(posXStart);
        GeomUtil.removeEffectsFor(posYStart);
        GeomUtil.removeEffectsFor(selfTweenX);
    }
}
