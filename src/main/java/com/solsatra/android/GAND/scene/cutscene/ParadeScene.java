package com.solsatra.android.GAND.scene.cutscene;

/**
 * The eight spots of the parade route. Read from the city script by GameWorld.runScript; y values are already doubled there.
 */
public final class ParadeScene {
    public static int spot1X;
    public static int spot1Y;
    public static int spot2X;
    public static int spot2Y;
    public static int spot3X;
    public static int spot3Y;
    public static int spot4X;
    public static int spot4Y;
    public static int spot5X;
    public static int spot5Y;
    public static int spot6X;
    public static int spot6Y;
    public static int spot7X;
    public static int spot7Y;
    public static int spot8X;
    public static int spot8Y;
}
