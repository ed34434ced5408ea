/*
 * Holds a 0-to-1 value: updateFromTouch maps the pointer's x along the track to it while dragging
 * is set, and draw renders the track, fill and thumb from one sprite.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.anim.Sprite;

// Horizontal slider widget; the track size is stored in data[6] and data[7].
public final class Slider extends GuiElement
{
    float fraction;
    boolean dragging;

    public Slider(final int n, final short[] array) {
        super(n, array);
        this.setActive(this.isFlagSet(12));
    }

    /**
     * Out-of-range values are pinned, so 1.3 becomes 1.
     */
    public final void setFraction(final float n) {
        this.fraction = GeomUtil.clampFloat(n, 0.0f, 1.0f);
    }

    /**
     * Writes the field directly instead of calling setActive.
     */
    public final void setEnabled(final boolean active) {
        this.active = active;
    }

    @Override
    public final boolean containsRect(final int n, final int n2, final int n3, final int n4) {
        return GeomUtil.isInRect(n3, n4, this.getX() + n, this.getY() + n2, this.getX() + n + this.data[6], this.getY() + n2 + this.data[7]);
    }

    @Override
    public final int getHeight() {
        return this.data[6];
    }

    /**
     * For example, pointer x 150 with the left edge at 100 and a width of 200 gives 0.25. Returns
     * true only while dragging.
     */
    public final boolean updateFromTouch() {
        boolean b = false;
        if (this.dragging) {
            this.setFraction((InputManager.getLastX() - this.getX()) / (float)this.data[6]);
            b |= true;
        }
        return b;
    }

    @Override
    public final boolean draw(final float n, final float n2) {
        final Sprite sprite = SpriteLoader.getSprite(this.data[8]);
        final short n3 = this.data[9];
        final short n4 = this.data[10];
        final short n5 = this.data[11];
        sprite.drawNineSlice(n3, this.getX() + n, this.getY() + n2, this.data[6], this.data[7]);
        final float n6 = this.fraction * this.data[6];
        sprite.drawNineSlice(n4, this.getX() + n, this.getY() + n2, n6, this.data[7]);
        sprite.drawFrameOrigin(n5, this.getX() + n + n6 - sprite.getFrameW(n5) / 2, this.getY() + n2 + (this.data[7] - sprite.getFrameH(n5)) / 2);
        return false;
    }
}
