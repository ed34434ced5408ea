package com.solsatra.android.GAND.landmark;

import com.solsatra.android.GAND.core.Point2;

import java.util.ArrayList;

/**
 * The city's fixed points, read from script ids 479 to 491 by GameWorld.parseAuroraCommand: the
 * entrance and exit, the depot, the parking, the garage and up to eight waypoints.
 */
public final class Landmarks {
    public static int entranceX;
    public static int entranceY;
    public static int exitX;
    public static int exitY;
    public static int depotX;
    public static int depotY;
    public static int parkingX;
    public static int parkingY;
    public static int garageX;
    public static int garageY;
    public static ArrayList<Point2> waypoints = new ArrayList<>();
}
