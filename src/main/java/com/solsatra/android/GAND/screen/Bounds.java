package com.solsatra.android.GAND.screen;

/**
 * Rectangle given by its edges. The no-argument constructor leaves all four at 0.
 */
public final class Bounds {
    int bottom;
    int left;
    int right;
    int top;

    public Bounds() {
    }

    public Bounds(int l, int t, int r, int b) {
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
    }
}
