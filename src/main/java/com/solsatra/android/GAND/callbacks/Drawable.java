package com.solsatra.android.GAND.callbacks;

/** Something that can be drawn. */
public interface Drawable {
    void draw();
}
