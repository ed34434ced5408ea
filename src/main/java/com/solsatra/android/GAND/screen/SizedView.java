/*
 * StaticBox whose width, data slot 6, can be changed through setWidth.
 */
package com.solsatra.android.GAND.screen;

public final class SizedView extends StaticBox {

    public SizedView(int id, short[] data) {
        super(id, data);
    }

    public final void setWidth(int width) {
        this.setValue(6, width);
    }
}
