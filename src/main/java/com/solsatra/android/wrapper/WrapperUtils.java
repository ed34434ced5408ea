package com.solsatra.android.wrapper;

/**
 * Start-up of the host helpers, run during loading.
 */
public final class WrapperUtils {
    private WrapperUtils() {
    }

    /** Makes the install id that the services and ads read. */
    public static void init() {
        AppContext.getUuid();
    }
}
