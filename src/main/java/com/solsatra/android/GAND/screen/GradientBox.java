/*
 * Rectangle of data[6]×data[7], drawn as one flat colour or as a two-colour gradient, and active
 * when flag 17 is set. Each colour is packed into an int from four data bytes. The constructor
 * compares the two packed colours once to choose between the flat and gradient paths, and draw
 * follows that choice.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.camera.BatchRenderer;

public final class GradientBox extends GuiElement {

    /**
     * Fixed at construction; false when both packed colours are equal.
     */
    private boolean useGradient;

    public GradientBox(int id, short[] data) {
        super(id, data);
        if (this.colorA() == this.colorB()) {
            this.useGradient = false;
        } else {
            this.useGradient = true;
        }
        this.setActive(super.isFlagSet(17));
    }

    private int colorA() {
        int red = this.data[9] & 255;
        int blue = this.data[10] & 255;
        int green = this.data[11] & 255;

        // The top byte comes from data[8] and the lower bytes from data[9], data[10] and data[11];
        // for example 255, 16, 32, 48 packs to 0xFF102030. Masking with 255 keeps negative shorts
        // within one byte.
        return red << 16 | (this.data[8] & 255) << 24 | blue << 8 | green;
    }

    private int colorB() {
        int red = this.data[14] & 255;
        int blue = this.data[15] & 255;
        int green = this.data[16] & 255;

        return red << 16 | (this.data[13] & 255) << 24 | blue << 8 | green;
    }

    @Override
    public final void getRectOnScreen(int[] outRect, int ox, int oy) {
        int x = this.getX() + ox;
        int y = this.getY() + oy;
        short[] src = this.data;

        outRect[0] = x;
        outRect[1] = y;
        // Entries 2 and 3 are the right and bottom edges, not the width and height.
        outRect[2] = x + src[6];
        outRect[3] = y + src[7];
    }

    @Override
    public final boolean containsRect(int parentX, int parentY, int x, int y) {
        // Point (x, y) tested against the rectangle shifted by the parent offset.
        return GeomUtil.isInRect(x, y, this.getX() + parentX, this.getY() + parentY, this.getX() + this.data[6] + parentX, this.getY() + this.data[7] + parentY);
    }

    @Override
    public final int getHeight() {
        return this.data[6];
    }

    @Override
    public final boolean draw(float x, float y) {
        int drawX = (int)((float)this.getX() + x);
        int drawY = (int)((float)this.getY() + y);
        int gradientShape = 16;
        short[] src = this.data;
        int w = src[6];
        int h = src[7];

        if (!this.useGradient) {
            // data[8] acts as the opacity byte for the flat path; 0 draws nothing.
            int alpha = src[8] & 255;

            if (alpha == 255) {
                BatchRenderer.setColorRgb(this.colorA());
                BatchRenderer.fillRect(drawX, drawY, w, h);
            } else if (alpha > 0) {
                BatchRenderer.setColorRgb(this.colorA());
                BatchRenderer.fillRect(drawX, drawY, w, h);
            }
        } else {
            // data[12] picks the shape: 0 gives 8, 1 gives 32, 2 gives 4, and anything else
            // keeps 16.
            switch(src[12]) {
            case 0:
                gradientShape = 8;
                break;
            case 1:
                gradientShape = 32;
                break;
            case 2:
                gradientShape = 4;
            }

            // colorA and colorB are recomputed from data on every draw.
            BatchRenderer.fillGradientRect(drawX, drawY, w, h, this.colorA(), this.colorB(), gradientShape, true);
        }

        return false;
    }
}
