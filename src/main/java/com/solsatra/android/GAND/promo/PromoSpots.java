package com.solsatra.android.GAND.promo;

import com.solsatra.android.GAND.core.Point2;

import java.util.ArrayList;

/**
 * Script ids 186 to 188: where promotions stand in the city.
 */
public final class PromoSpots {
    public static ArrayList<Point2> spots = new ArrayList<>();

    public static void add(Point2 point) {
        spots.add(point);
    }
}
