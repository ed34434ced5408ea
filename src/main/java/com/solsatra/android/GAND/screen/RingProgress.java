/*
 * Draws two filled arcs of the same bounds behind a sprite frame: a translucent white one and one
 * in the colour from data[11] to data[13]. The element is active when data[14] is 1, and the
 * sprite comes from data[6].
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;

public final class RingProgress extends GuiElement {
    private Sprite numberSprite;
    private int valueIndex;

    public RingProgress(int id, short[] data) {
        super(id, data);

        setActive(this.data[14] == 1);

        this.numberSprite = SpriteLoader.getSprite(this.data[6]);
        this.hidden = false;
        this.valueIndex = this.data[7];
    }

    @Override
    public final boolean draw(float x, float y) {
        int w = getX();
        int h = this.getY();
        // Half the frame width centres everything on the element position. A 60-wide frame gives a
        // circle 100 wide starting 50 left of x and 50 above y.
        int rgbValue = this.numberSprite.getFrameW(this.valueIndex) / 2;
        float cx = w - 20 - rgbValue;
        float cy = h - 20 - rgbValue;
        float d = this.numberSprite.getFrameW(this.valueIndex) + 40;

        BatchRenderer.setColor(255, 255, 255, 120);
        BatchRenderer.fillArc(cx, cy, d, d, 90, 360);
        BatchRenderer.setColor(this.data[11] & 255, this.data[12] & 255, this.data[13] & 255, 255);
        BatchRenderer.fillArc(cx, cy, d, d, 90, 1);
        // When hidden, frame data[8] is shown instead of the value frame from data[7].
        if (this.hidden) {
            this.numberSprite.drawFrameOrigin(this.data[8], w - rgbValue, h - rgbValue);
        } else {
            this.numberSprite.drawFrameOrigin(this.valueIndex, w - rgbValue, h - rgbValue);
        }

        return false;
    }
}
