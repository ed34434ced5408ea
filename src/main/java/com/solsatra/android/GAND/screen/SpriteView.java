/*
 * Renders a 3D skeleton model inside a GUI element. While drawing it uses a perspective camera
 * shared by all instances, then restores the city renderer's orthographic camera. The model is
 * scaled so that its bone bounds (curKeys) fit a reference box (prevKeys), and it is placed by
 * unprojecting the element's screen position. setModel or setModelObject choose the model, setKeys
 * sets the reference box and marks the fit for recomputation, and draw calls drawModel on each
 * frame.
 */
package com.solsatra.android.GAND.screen;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Camera;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.camera.PerspectiveCamera;
import com.solsatra.gllib.camera.Skeleton;

public class SpriteView extends GuiElement
{
    private static PerspectiveCamera sSharedTransform;
    Skeleton model;
    private boolean dirty;
    private Vec3 fitScale;
    boolean flagA;
    boolean flagB;
    private int modelPart;
    /**
     * Six-float boxes whose indices 0 to 2 pair with 3 to 5 as the two ends of each axis.
     */
    private float[] prevKeys;
    private float[] curKeys;
    boolean needsRefresh;
    boolean clearDepth;
    boolean bottomAnchored;
    int zOffset;
    float scaleFactor;
    
    public SpriteView(final int n, final short[] array) {
        super(n, array);
        this.fitScale = new Vec3(1.0f, 1.0f, 1.0f);
        this.flagA = false;
        this.flagB = false;
        this.modelPart = -1;
        this.prevKeys = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        this.curKeys = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        this.needsRefresh = true;
        this.clearDepth = false;
        this.bottomAnchored = false;
        this.zOffset = 0;
        this.scaleFactor = 1.0f;
        this.onFocusLost();
    }
    
    /**
     * Returns the smallest per-axis ratio of the first box's extent to the second's. For example,
     * extents (100, 50, 80) over (50, 50, 40) give ratios 2, 1 and 2, and the result is 1, so the
     * model fits its tightest axis.
     */
    public static float maxRatio(final float[] array, final float[] array2) {
        final float n = (array[3] - array[0]) / (array2[3] - array2[0]);
        final float n2 = (array[4] - array[1]) / (array2[4] - array2[1]);
        final float n3 = (array[5] - array[2]) / (array2[5] - array2[2]);
        float n4 = n;
        if (!(n4 < n2)) {
            n4 = n2;
        }
        return !(n4 < n3) ? n3 : n4;
    }
    
    public static Camera getSharedTransform() {
        return SpriteView.sSharedTransform;
    }
    
    public final void setModel(final int n, final int modelPart) {
        this.model = ModelCache.getModel(n);
        this.modelPart = modelPart;
        this.dirty = true;
    }
    
    public final void drawModel(final Skeleton skeleton, final int n, final float n2, final float n3) {
        if (this.isSelected()) {
            ModelCache.setPartFlag(skeleton, true);
        }
        if (this.getAlpha() != 255) {
            ModelCache.setAlpha(skeleton, this.getAlpha());
        }
        // Bounds come from bone 2 when both flags are set under snapToGrid, from bone 1 when only
        // one is set, and from bone 0 otherwise; a non-negative part n overrides this choice.
        if (GameConfig.snapToGrid && (this.flagA || this.flagB)) {
            if (this.flagA && this.flagB) {
                skeleton.getBoneBounds(this.curKeys, (n < 0) ? 2 : n);
            }
            else {
                skeleton.getBoneBounds(this.curKeys, (n < 0) ? 1 : n);
            }
        }
        else {
            skeleton.getBoneBounds(this.curKeys, (n < 0) ? 0 : n);
        }
        // The fit is recomputed only while needsRefresh holds or after a change sets dirty, so a
        // value from setZoom lasts until then.
        if (this.needsRefresh || this.dirty) {
            final float maxRatio = maxRatio(this.prevKeys, this.curKeys);
            this.fitScale.set(maxRatio, maxRatio, maxRatio);
            this.dirty = false;
        }
        final float scale = CityManager.getInstance().renderer.getScale();
        skeleton.setScale(this.fitScale.x * scale * this.scaleFactor, this.fitScale.y * scale * this.scaleFactor, this.fitScale.z * scale * this.scaleFactor);
        // The screen position is multiplied by the renderer scale before unprojecting.
        final float[] unproject = SpriteView.sSharedTransform.unproject((this.getX() + n2) * scale, scale * (this.getY() + n3));
        if (this.bottomAnchored) {
            final float[] array = unproject;
            final int n4 = 1;
            array[n4] -= (this.curKeys[1] + this.curKeys[4]) / 2.0f * this.fitScale.y;
        }
        // Subtracting the scaled box centre on x centres the model on the element; bottomAnchored
        // applies the same shift on y.
        skeleton.setPosition(unproject[0] - (this.curKeys[0] + this.curKeys[3]) / 2.0f * this.fitScale.x, unproject[1], 0.0f);
        // zOffset applies only during drawing and is undone afterwards.
        skeleton.setPositionZ(skeleton.translation.values[2] + this.zOffset);
        if (n == -1) {
            if (GameConfig.snapToGrid && (this.flagA || this.flagB)) {
                if (this.flagA && this.flagB) {
                    skeleton.drawBone(2);
                }
                else {
                    skeleton.drawBone(1);
                }
            }
            else {
                skeleton.drawBone(0);
            }
            // A whole-model draw renders the chosen base bone, then every bone from index 5, 6 or
            // 7 upward, depending on how many flags are set.
            int n5 = 5;
            if (this.flagA) {
                n5 = 6;
            }
            if (this.flagB) {
                ++n5;
            }
            for (int i = n5; i < skeleton.bones.length; ++i) {
                skeleton.drawBone(i);
            }
        }
        else {
            skeleton.drawBone(n);
        }
        skeleton.setPositionZ(skeleton.translation.values[2] - this.zOffset);
        if (this.isSelected()) {
            ModelCache.setPartFlag(skeleton, false);
        }
        if (this.getAlpha() != 255) {
            ModelCache.setAlpha(skeleton, 255);
        }
    }
    
    public final void setKeys(final float[] prevKeys) {
        GLLib.invalidate();
        this.prevKeys = prevKeys;
        this.dirty = true;
    }
    
    public final void setModelObject(final Skeleton model) {
        this.model = model;
        this.modelPart = -1;
    }
    
    @Override
    public final void update(final int n, final int n2, final int n3) {
    }
    
    @Override
    public boolean draw(final float n, final float n2) {
        final OrthoCamera renderer = CityManager.getInstance().renderer;
        BatchRenderer.setCamera(SpriteView.sSharedTransform);
        BatchRenderer.setDepthState(true, true);
        if (this.clearDepth) {
            // 256 is GL_DEPTH_BUFFER_BIT, so only depth is cleared and earlier 3D draws cannot
            // hide the model.
            GLES20.glClear(256);
        }
        this.drawModel(this.model, this.modelPart, n, n2);
        BatchRenderer.setCamera(renderer);
        BatchRenderer.setDepthState(false, true);
        return true;
    }
    
    @Override
    public final void setZoom(final float n) {
        this.fitScale.x = n;
        this.fitScale.y = n;
        this.fitScale.z = n;
    }
    
    static {
        SpriteView.sSharedTransform = new PerspectiveCamera(0.0f, 30030.0f, 13860.0f, 0.0f, 0.0f, 0.0f, 1.05f, 30000.0f, 40000.0f);
    }
}
