package com.solsatra.android.wrapper;

/**
 * The host's screen set-up, as its manifest declares it.
 */
public final class AppConfig {
    /** The activity's screenOrientation. */
    public static String orientation = "sensorLandscape";
    /** Whether the real display size (with the system bars) may be used. */
    public static boolean supportsRealSize = true;

    private AppConfig() {
    }
}
