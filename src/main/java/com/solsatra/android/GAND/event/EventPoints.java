package com.solsatra.android.GAND.event;

import com.solsatra.android.GAND.core.Point2;

/**
 * Script id 10 in point 3: where the guide of a new city appears (ids 7 to 9 are the harbour round's points,
 * LevelScreen's goal, entrance and target).
 */
public final class EventPoints {
    public static Point2[] points = new Point2[4];
}
