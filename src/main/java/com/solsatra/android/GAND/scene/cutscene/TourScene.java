package com.solsatra.android.GAND.scene.cutscene;

/**
 * The six stops of the city tour. Read from the city script by GameWorld.runScript; y values are already doubled there.
 */
public final class TourScene {
    public static int stop1X;
    public static int stop1Y;
    public static int stop2X;
    public static int stop2Y;
    public static int stop3X;
    public static int stop3Y;
    public static int stop4X;
    public static int stop4Y;
    public static int stop5X;
    public static int stop5Y;
    public static int stop6X;
    public static int stop6Y;
}
