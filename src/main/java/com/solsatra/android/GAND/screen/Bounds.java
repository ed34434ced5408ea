package com.solsatra.android.GAND.screen;

/**
 * One keyframe of a page animation: its position, the config key it drives and the value. The
 * no-argument constructor leaves all four at 0.
 */
public final class Bounds {
    int bottom;
    int position;
    int value;
    int key;

    public Bounds() {
    }

    public Bounds(int l, int t, int r, int b) {
        this.position = l;
        this.key = t;
        this.value = r;
        this.bottom = b;
    }
}
