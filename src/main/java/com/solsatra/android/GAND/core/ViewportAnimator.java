/*
 * Drives one GroupNode's scale and position from values held in single-element float arrays.
 * applyTransform copies the current values onto the node. onComplete and reset snap the node to
 * the target values and then drop it. When releaseTarget is set, the node is also stopped and
 * handed to InputManager for removal. getInstance gives a lazily created shared instance, and the
 * arrays must be filled and target set before these methods have any effect.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;

/** Animates node scale/position using tweens. */
public final class ViewportAnimator implements TweenListener {

    /**
     * Created on the first getInstance call. The constructor is public, so separate instances can
     * also exist.
     */
    private static ViewportAnimator instance;

    public ViewportAnimator() {
        // Every value array holds exactly one element, index 0.
        targetScale = new float[1];
        currentScale = new float[1];
        startX = new float[1];
        targetX = new float[1];
        startY = new float[1];
        targetY = new float[1];
        alphaStart = new float[1];
        alphaEnd = new float[1];
    }

    public static ViewportAnimator getInstance() {
        if (instance == null) {
            instance = new ViewportAnimator();
        }
        return instance;
    }

    /**
     * Screen size is read once, when the class is initialised.
     */
    public static final int screenWidth = GLLib.getScreenWidth();
    public static final int screenHeight = GLLib.getScreenHeight();
    /**
     * The shift halves the width and drops the remainder, so 481 gives 240.
     */
    public static final float halfScreenWidth = screenWidth >> 1;
    public static final float halfScreenHeight = screenHeight >> 1;

    public GroupNode target;
    public boolean releaseTarget;
    public float[] targetScale;
    public float[] currentScale;
    public float[] startX;
    public float[] targetX;
    public float[] startY;
    public float[] targetY;
    public float[] alphaStart;
    public float[] alphaEnd;

    /**
     * Tween finished: snap the target node to its final values and release it.
     */
    @Override
    public final void onComplete(Tween tween) {
        // Nothing happens once target is null, so a second completion after a reset has no effect.
        if (target != null) {
            target.setX(targetX[0]);
            target.setY(targetY[0]);
            target.scale = targetScale[0];
            if (releaseTarget) {
                target.setRunningState(false);
                InputManager.scheduleRemoval(target);
                target = null;
            }
            // The node is dropped whether or not it was released. Unlike reset, this method leaves
            // the effects on the arrays in place.
            target = null;
        }
    }

    /**
     * 将计算后的缩放和位置值应用到目标节点。
     */
    public final void applyTransform() {
        if (target != null) {
            // With both flags on, only the position is copied, with no scaling, and the scale is
            // left unchanged.
            if (GameConfig.tutorialEnabled && DeviceProfile.rimLightEnabled) {
                target.setX(targetX[0]);
                target.setY(targetY[0]);
                return;
            }
            // The node is updated only while the start or current values still differ from the
            // targets.
            if (startX[0] != targetX[0] || startY[0] != targetY[0] || currentScale[0] != targetScale[0]) {
                target.scale = currentScale[0];
                // Divides the position, taken relative to the screen centre, by the current scale.
                // For example, with half width 240, startX 0 and scale 2: (0+240)/2-240 = -120.
                target.setX((startX[0] + halfScreenWidth) / currentScale[0] - halfScreenWidth);
                // Same correction as for X, applied to the vertical centre.
                target.setY((startY[0] + halfScreenHeight) / currentScale[0] - halfScreenHeight);
                return;
            }
        }
    }

    /**
     * 重置：清理tween效果，恢复目标节点最终状态，释放节点。
     */
    public final void reset() {
        // Performs the same snap and release as onComplete before removing effects.
        if (target != null) {
            target.setX(targetX[0]);
            target.setY(targetY[0]);
            target.scale = targetScale[0];
            if (releaseTarget) {
                target.setRunningState(false);
                InputManager.scheduleRemoval(target);
            }
            target = null;
        }
        // Effects are removed for four arrays: currentScale, startX, startY and alphaStart. The
        // target arrays are left as they are.
        GeomUtil.removeEffectsFor(currentScale);
        GeomUtil.removeEffectsFor(startX);
        GeomUtil.removeEffectsFor(startY);
        GeomUtil.removeEffectsFor(alphaStart);
    }
}
