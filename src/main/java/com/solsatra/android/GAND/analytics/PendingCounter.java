/*
 * Holds a process-wide pending count and limit as static state that ignores writes until enable()
 * is called. reset() zeroes both values and disables writes again, so enable() must follow each
 * reset before new values stick.
 */
package com.solsatra.android.GAND.analytics;

public final class PendingCounter {
    private static boolean enabled = false;
    private static int pendingCount = 0;
    private static int pendingLimit = 0;

    public PendingCounter() {
    }

    public static void reset() {
        enabled = false;
        pendingCount = 0;
        pendingLimit = 0;
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static int getPendingLimit() {
        return pendingLimit;
    }

    /**
     * While disabled, the call returns without changing anything, so a value passed before
     * enable() is lost.
     */
    public static void setPendingCount(int count) {
        if (enabled) {
            pendingCount = count;
        }
    }

    public static void setPendingLimit(int limit) {
        if (enabled) {
            pendingLimit = limit;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }
}
