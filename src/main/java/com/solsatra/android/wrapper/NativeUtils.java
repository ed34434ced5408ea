package com.solsatra.android.wrapper;

import java.io.File;

/**
 * Device checks.
 */
public final class NativeUtils {
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };

    private NativeUtils() {
    }

    /** True when an su binary or superuser app is present. */
    public static boolean CheckRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
