package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.Point2;

/**
 * Four lanes of 16 points each, read from script ids 46 to 109.
 */
public final class PathPoints {
    private static PathPoints instance;
    public Point2[] laneA = new Point2[16];
    public Point2[] laneB = new Point2[16];
    public Point2[] laneC = new Point2[16];
    public Point2[] laneD = new Point2[16];

    public static PathPoints getInstance() {
        if (instance == null)
            instance = new PathPoints();
        return instance;
    }
}
