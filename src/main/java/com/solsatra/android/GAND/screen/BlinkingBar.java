/*
 * Draws a bar filled to a fraction of its data[6]×data[7] rectangle, with an optional overlay of
 * solid markers. setFillRatio stores the level. update turns the level into a percentage and,
 * below the threshold in data[20], advances a triangle-wave alpha in blinkAlpha. draw first paints
 * the backdrop frame, then paints the fill over it, using blinkAlpha as tint and blend mode 4
 * while it is non-zero. The fill is either a nine-slice clipped to the level or, in the
 * anisotropic case with frame 798, one of a series of stepped frames. Overlay markers stay in
 * overlayItems until focus is lost.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public final class BlinkingBar extends GuiElement {
    /**
     * Milliseconds into the current blink period; only update moves it.
     */
    private int blinkTimer = 0;
    /**
     * Fill level; setFillRatio keeps it in 0..1.
     */
    float fillRatio;
    private int blinkAlpha;
    /**
     * Scratch x, y, width, height of the fill, rebuilt on each draw that has a non-zero fill.
     */
    private float[] clipRect = new float[4];
    /**
     * Marker positions drawn over the bar; null means none, and onFocusLost resets it to null.
     */
    public ArrayList<Point2> overlayItems;
    private int overlayColor;
    public int overlayScale;


    public BlinkingBar(int id, short[] data) {
        super(id, data);
        // Starts active only when flag 24 is set in the data.
        this.setActive(super.isFlagSet(24));
    }

    public final void setFillRatio(float ratio) {
        this.fillRatio = GeomUtil.clampFloat(ratio, 0.0F, 1.0F);
    }

    public final void setOverlay(int color, int w) {
        this.overlayColor = color;
        this.overlayScale = w;
    }

    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.overlayItems = null;
    }

    @Override
    public final boolean containsRect(int xOffset, int yOffset, int dx, int dy) {
        // Hit test of the point (dx, dy) against the bar's data[6]×data[7] rectangle, shifted by
        // the given offsets.
        return GeomUtil.isInRect(dx, dy, this.getX() + xOffset, this.getY() + yOffset, this.getX() + xOffset + this.data[6], this.getY() + yOffset + this.data[7]);
    }

    @Override
    public final void update(int deltaMs, int cursorX, int cursorY) {
        short val1 = this.data[18];
        short val2 = this.data[17];
        float v = this.fillRatio;

        // Scales the level by the range data[18] - data[17]; for example 0.3 with a range of 100
        // gives 30, which blinks if data[20] is 40. Equal range ends make the float division give
        // infinity or NaN, neither of which is below the threshold, so the bar does not blink.
        v = v * 100.0F / (float)(val1 - val2);
        if (v < (float)this.data[20]) {
            // Advances by the library's frame time rather than by deltaMs.
            this.blinkTimer += GLLib.getFrameTimeMs();
            short blinkPeriod = this.data[21];

            // Wraps the timer by one period, which keeps it inside the period as long as a frame
            // lasts less than one period.
            if (this.blinkTimer >= blinkPeriod) {
                this.blinkTimer -= blinkPeriod;
            }

            GeomUtil.logMessage("iBlinkPeriod:" + blinkPeriod + "     iBlinkPeriod/2:" + blinkPeriod / 2);
            // Rises from 0 to 255 over the first half of the period and falls back over the second
            // half. For a period of 1000, both 250 and 750 give 127. The period must be at least
            // 2, because its half is a divisor.
            if (this.blinkTimer < blinkPeriod / 2) {
                this.blinkAlpha = this.blinkTimer * 255 / (blinkPeriod / 2);
            } else {
                this.blinkAlpha = (blinkPeriod - this.blinkTimer) * 255 / (blinkPeriod / 2);
            }
        } else {
            // A zero alpha makes draw skip the blink tint pass.
            this.blinkAlpha = 0;
        }

    }

    @Override
    public final boolean draw(float x, float y) {
        BatchRenderer.setBlendMode(0);
        // Applies the element's alpha as tint unless the tutorial is on, detail textures are on
        // and the alpha is non-zero.
        if (GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.getAlpha() == 0) || !GameConfig.tutorialEnabled) {
            BatchRenderer.setTint(255, 255, 255, this.getAlpha());
        }

        // data[8] selects the sprite; data[9] is the frame drawn behind the bar and data[11] is
        // the frame used for the fill.
        Sprite spr = SpriteLoader.getSprite(this.data[8]);
        int fillFrameId = this.data[9];
        int bgFrameId = this.data[11];

        // -1 means there is no backdrop.
        if (fillFrameId != -1) {
            if (GameConfig.anisotropicEnabled && fillFrameId == 798) {
                spr.drawFrameOrigin(fillFrameId, (float)this.getX() + x, (float)this.getY() + y);
            } else {
                spr.drawNineSlice(fillFrameId, (float)this.getX() + x, (float)this.getY() + y, this.data[6], this.data[7]);
            }
        }

        // The tint and blend set here apply to the fill drawn next; both are reset after it.
        if (this.blinkAlpha > 0) {
            BatchRenderer.setBlendMode(4);
            BatchRenderer.setTint(255, 255, 255, this.blinkAlpha);
        }

        if (GameConfig.anisotropicEnabled && fillFrameId == 798) {
            int posX = (int)x;
            int posY = (int)y;
            // A zero level draws no fill at all.
            if (this.fillRatio != 0.0F) {
                short[] src = this.data;
                int clipW = spr.getFrameW(bgFrameId);
                int clipH = spr.getFrameH(bgFrameId);
                float fillW = src[6] * this.fillRatio;
                // fillH / src[7] equals fillRatio, so a level of 0.47 picks the frame at bgFrameId
                // + 4 and a full bar picks bgFrameId + 10.
                float fillH = src[7] * this.fillRatio;
                // data[23] == 1 anchors the fill at the right or bottom edge instead of the left
                // or top.
                int reversed = src[23] == 1 ? 1 : 0;

                switch(src[22]) {
                case 0:
                    if (reversed != 0) {
                        this.clipRect[0] = this.getX() + src[6] - fillW + posX;
                        this.clipRect[1] = this.getY() + posY;
                        this.clipRect[2] = fillW;
                        this.clipRect[3] = src[7];
                    } else {
                        this.clipRect[0] = this.getX() + posX;
                        this.clipRect[1] = this.getY() + posY;
                        this.clipRect[2] = fillW;
                        this.clipRect[3] = src[7];
                    }

                    this.clipRect[2] = GeomUtil.clampFloat(this.clipRect[2], clipW, src[6]);
                    break;
                case 1:
                    if (reversed != 0) {
                        this.clipRect[0] = this.getX() + posX;
                        this.clipRect[1] = this.getY() + src[7] - fillH + posY;
                        this.clipRect[2] = src[6];
                        this.clipRect[3] = fillH;
                    } else {
                        this.clipRect[0] = this.getX() + posX;
                        this.clipRect[1] = this.getY() + posY;
                        this.clipRect[2] = src[6];
                        this.clipRect[3] = fillH;
                    }

                    this.clipRect[3] = GeomUtil.clampFloat(this.clipRect[3], clipH, src[7]);
                    break;
                default:
                    break;
                }

                // Stepped gauge: the frame after bgFrameId is chosen by fill level in tenths.
                spr.drawFrameOrigin((int)(fillH / src[7] * 100.0F) / 10 + bgFrameId, posX + this.getX(), posY + this.getY());
            }
        } else {
            int posX = (int)x;
            int posY = (int)y;
            if (this.fillRatio != 0.0F) {
                short[] src = this.data;
                int clipW = spr.getFrameW(bgFrameId);
                int clipH = spr.getFrameH(bgFrameId);
                float fillW = src[6] * this.fillRatio;
                float fillH = src[7] * this.fillRatio;
                int reversed = src[23] == 1 ? 1 : 0;

                // data[22] sets the direction: 0 fills horizontally and 1 fills vertically. Any
                // other value leaves clipRect as the last draw set it.
                switch(src[22]) {
                case 0:
                    if (reversed != 0) {
                        // Reversed: the fill starts at the right edge minus the fill width.
                        this.clipRect[0] = posX + (this.getX() + src[6] - fillW);
                        this.clipRect[1] = posY + this.getY();
                        this.clipRect[2] = fillW;
                        this.clipRect[3] = src[7];
                    } else {
                        this.clipRect[0] = posX + this.getX();
                        this.clipRect[1] = posY + this.getY();
                        this.clipRect[2] = fillW;
                        this.clipRect[3] = src[7];
                    }

                    // Keeps the width between the fill frame's own width and the full bar width.
                    // For example, a 200-wide bar at 0.01 asks for 2, which becomes 24 when the
                    // frame is 24 wide.
                    this.clipRect[2] = GeomUtil.clampFloat(this.clipRect[2], clipW, src[6]);
                    break;
                case 1:
                    if (reversed != 0) {
                        this.clipRect[0] = posX + this.getX();
                        this.clipRect[1] = posY + (this.getY() + src[7] - fillH);
                        this.clipRect[2] = src[6];
                        this.clipRect[3] = fillH;
                    } else {
                        this.clipRect[0] = posX + this.getX();
                        this.clipRect[1] = posY + this.getY();
                        this.clipRect[2] = src[6];
                        this.clipRect[3] = fillH;
                    }

                    // Same clamp as for width, applied to height for vertical bars.
                    this.clipRect[3] = GeomUtil.clampFloat(this.clipRect[3], clipH, src[7]);
                    break;
                default:
                    break;
                }

                // Stretches the fill frame into the clipped rectangle.
                spr.drawNineSlice(bgFrameId, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            }
        }

        // Restores normal blend and opaque white so later draws are not tinted.
        BatchRenderer.setBlendMode(0);
        BatchRenderer.setTint(255, 255, 255, 255);

        if (this.overlayItems != null) {
            BatchRenderer.setColorRgb(this.overlayColor);

            // Markers are drawn last to first at their stored coordinates, each overlayScale wide
            // and as tall as the bar.
            for (int i = this.overlayItems.size() - 1; i >= 0; --i) {
                Point2 point = this.overlayItems.get(i);
                BatchRenderer.fillRect(point.x, point.y, this.overlayScale, this.data[7]);
            }
        }

        return false;
    }
}
