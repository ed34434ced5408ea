/*
 * Sets a clip rectangle rather than drawing anything: draw passes the element's position with
 * data[6] and data[7] to BatchRenderer.setClip, and every reset keeps the element active.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.camera.BatchRenderer;

public final class RectSprite extends GuiElement
{
    public RectSprite(final int n, final short[] array) {
        super(n, array);
        this.onFocusLost();
    }
    
    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.setActive(true);
    }
    
    @Override
    public final int getHeight() {
        return this.data[6];
    }
    
    @Override
    public final boolean draw(final float n, final float n2) {
        BatchRenderer.setClip(this.getX(), this.getY(), this.data[6], this.data[7]);
        return true;
    }
}
