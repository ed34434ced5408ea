package com.solsatra.android.GAND.event;

import com.solsatra.android.GAND.core.Point2;

/**
 * Script ids 7 to 10. Point 3 is where the guide of a new city appears.
 */
public final class EventPoints {
    public static Point2[] points = new Point2[4];
}
