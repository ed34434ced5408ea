/*
 * Inactive GUI element that draws nothing.
 */
package com.solsatra.android.GAND.screen;

public final class EmptyWidget extends GuiElement {

    public EmptyWidget(int id, short[] data) {
        super(id, data);
        this.setActive(false);
    }

    @Override
    public final boolean draw(float x,float y) {
        return false;
    }
}
