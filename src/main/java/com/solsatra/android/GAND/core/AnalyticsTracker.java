/*
 * Hands out one lazily created tracker through getInstance() and implements the Selector callback.
 * The class initializer builds an EventNames table when the class first loads, before any instance
 * exists.
 */
package com.solsatra.android.GAND.core;

import com.solsatra.android.GAND.callbacks.Selector;
import java.util.Date;

public final class AnalyticsTracker implements Selector {
    private static AnalyticsTracker instance;

    static {
        new Date();
        new EventNames();
    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public static void onSessionStart() {
    }

    public static void onSessionEnd() {
    }

    public static void onLevelComplete() {
    }

    public static void flush() {
    }

    @Override
    public final void select(int trigger) {
    }
}
