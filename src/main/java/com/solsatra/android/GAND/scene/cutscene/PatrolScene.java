package com.solsatra.android.GAND.scene.cutscene;

/**
 * The two ends of the patrol. Read from the city script by GameWorld.runScript; y values are already doubled there.
 */
public final class PatrolScene {
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
}
