package com.solsatra.android.GAND.scene.cutscene;

/**
 * The points of the chase: start, end, exit and the point the chaser returns to. Read from the city script by GameWorld.runScript; y values are already doubled there.
 */
public final class ChaseScene {
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int exitX;
    public static int exitY;
    public static int returnX;
    public static int returnY;
}
