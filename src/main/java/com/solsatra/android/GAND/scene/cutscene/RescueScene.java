package com.solsatra.android.GAND.scene.cutscene;

/**
 * The points of the rescue: start, end and exit. Read from the city script by GameWorld.runScript; y values are already doubled there.
 */
public final class RescueScene {
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int exitX;
    public static int exitY;
}
