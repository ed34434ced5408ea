package com.solsatra.android.GAND.view;

import com.solsatra.android.GAND.core.Point2;

/**
 * A spawn area from a type-37 script command: its centre and the command's three values.
 */
public final class SpawnArea {
    public Point2 center;
    public int type;
    public int width;
    public int height;

    public SpawnArea(Point2 center, int type, int width, int height) {
        this.center = center;
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
