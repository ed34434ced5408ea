/*
 * Shows either a texture or one frame of a sprite sheet, scaled by drawScale. On every reset,
 * setZoom sets drawScale's x and y together from the data[9] percentage. Hit testing scales the
 * stored bounds in place and offsets them by the position. It then tests the last input point and
 * copies the saved bounds back.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Draws a texture if one is set, otherwise frame frameIndex of sprite sheetId, scaled by drawScale
 * rather than the base zoom.
 */
public final class ScaledImageSprite extends GuiElement
{
    private Vec2 drawScale;
    Texture texture;
    private int sheetId;
    private int frameIndex;
    
    public ScaledImageSprite(final int n, final short[] array) {
        super(n, array);
        this.drawScale = new Vec2(1.0f, 1.0f);
        this.texture = null;
        // Sheet 7, frame 540 is drawn while no texture is set; a negative value in either skips
        // the sheet path entirely.
        this.sheetId = 7;
        this.frameIndex = 540;
        this.onFocusLost();
    }
    
    /**
     * Left empty, so this element never writes a screen rectangle into the caller's array.
     */
    @Override
    public final void getRectOnScreen(final int[] array, final int n, final int n2) {
    }
    
    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.setActive(this.isFlagSet(6));
        this.setAlpha(this.data[8]);
        this.setSelected(this.isFlagSet(7));
        // data[9] is a percentage, so 150 gives a uniform scale of 1.5.
        this.setZoom(this.data[9] / 100.0f);
    }
    
    @Override
    public final int getHeight() {
        return this.bounds[2] - this.bounds[0];
    }
    
    @Override
    public final boolean isHit(final float n, final float n2) {
        final int[] saved = this.bounds.clone();
        // With a scale of exactly 1 on both axes, the bounds are tested as stored, without adding
        // the position or the offset.
        if (this.drawScale.x != 1.0f || this.drawScale.y != 1.0f) {
            for (int i = 0; i < 4; ++i) {
                // Even indices are x coordinates and odd ones y, so a left edge of 10 at scale 2,
                // x 30 and offset 5 becomes 20 + 30 + 5 = 55.
                if ((i & 0x1) == 0x0) {
                    this.bounds[i] = (int)(this.bounds[i] * this.drawScale.x);
                }
                else {
                    this.bounds[i] = (int)(this.bounds[i] * this.drawScale.y);
                }
                final int[] bounds = this.bounds;
                final int n3 = i;
                bounds[n3] += ((i & 0x1) == 0x0) ? (this.getX() + n) : (this.getY() + n2);
            }
        }
        final boolean hit = GeomUtil.isInRect(InputManager.getLastX(), InputManager.getLastY(), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        // The scaled values are only temporary; restoring them keeps repeated calls from
        // compounding the scale and offset.
        System.arraycopy(saved, 0, this.bounds, 0, 4);
        return hit;
    }
    
    @Override
    public final boolean draw(final float n, final float n2) {
        if (this.isSelected()) {
            BatchRenderer.setBlendMode(2);
        }
        if (this.isTranslucent()) {
            final boolean translucencyEnabled = GameConfig.translucencyEnabled;
        }
        if (this.texture != null) {
            // With GameConfig.autoSave on, the horizontal scale is replaced by twice
            // GameConfig.scaleFactor before drawing, and it stays changed for later calls.
            if (GameConfig.autoSave) {
                this.drawScale.x = 2.0f * GameConfig.scaleFactor;
            }
            BatchRenderer.drawTextureScaled(this.texture, (int)(this.getX() + n), (int)(this.getY() + n2), 3, this.drawScale.x, this.drawScale.x);
        }
        else if (this.sheetId >= 0 && this.frameIndex >= 0) {
            SpriteLoader.getSprite(this.sheetId).drawFrameScaled(this.frameIndex, (int)(this.getX() + n), (int)(this.getY() + n2), this.drawScale.x, this.drawScale.y, 0.0f);
        }
        // Returns blend mode and tint to their defaults after a selected or translucent element.
        if (this.isTranslucent() || this.isSelected()) {
            BatchRenderer.setBlendMode(0);
            BatchRenderer.setTint(255, 255, 255, 255);
        }
        return false;
    }
    
    @Override
    public final void setZoom(final float x) {
        this.drawScale.x = x;
        this.drawScale.y = x;
    }
}
