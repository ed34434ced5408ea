/*
 * Static store of residents' points: one home, one work point, and typed spots in two parallel
 * lists filled by addSpot.
 */
package com.solsatra.android.GAND.npc;

import com.solsatra.android.GAND.core.Point2;

import java.util.ArrayList;

/**
 * Where the city's residents live, work and stop: script ids 136 to 138.
 */
public final class NpcSpots {
    private static Point2 home;
    private static Point2 work;
    public static ArrayList<Point2> spots = new ArrayList<>();
    public static ArrayList<Integer> spotTypes = new ArrayList<>();

    public static void setHome(Point2 point) {
        home = point;
    }

    public static void setWork(Point2 point) {
        work = point;
    }

    /**
     * Both lists grow together, so spotTypes.get(i) is the type of spots.get(i).
     */
    public static void addSpot(Point2 point, int type) {
        spots.add(point);
        spotTypes.add(Integer.valueOf(type));
    }
}
