package com.solsatra.android.wrapper;

import com.solsatra.gllib.GLLib;

/**
 * The build's configuration values (the application properties).
 */
public final class ConfigValues {
    private ConfigValues() {
    }

    public static String get(String key) {
        return GLLib.getProperty(key);
    }
}
