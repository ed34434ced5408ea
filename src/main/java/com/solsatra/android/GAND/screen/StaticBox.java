/*
 * Inactive rectangle of data[6]×data[7] that draws nothing and serves only for bounds and hit
 * tests.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GeomUtil;

public class StaticBox extends GuiElement {

    public StaticBox(int id, short[] data) {
        super(id, data);
        setActive(false);
    }

    @Override
    public final void getRectOnScreen(int[] outRect, int ox, int oy) {
        int x = this.getX() + ox;
        int y = this.getY() + oy;
        short[] src = this.data;

        outRect[0] = x;
        outRect[1] = y;
        // Entries 2 and 3 are the right and bottom edges.
        outRect[2] = x + src[6];
        outRect[3] = y + src[7];
    }

    @Override
    public final boolean containsRect(int parentX, int parentY, int x, int y) {
        // Point (x, y) tested against the rectangle shifted by the parent offset.
        return GeomUtil.isInRect(x, y,
                this.getX() + parentX, this.getY() + parentY,
                this.getX() + this.data[6] + parentX, this.getY() + this.data[7] + parentY);
    }

    @Override
    public final boolean draw(float x, float y) {
        return false;
    }
}
