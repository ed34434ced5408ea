package com.solsatra.android.GAND.promo.offer;

import com.solsatra.android.GAND.core.Point2;

import java.util.HashMap;

/**
 * Script ids 189 to 207: where offer signs stand, by script id.
 */
public final class OfferSpots {
    public static HashMap<Integer, Point2> spots = new HashMap<>();

    public static void add(Point2 point, int id) {
        spots.put(Integer.valueOf(id), point);
    }
}
