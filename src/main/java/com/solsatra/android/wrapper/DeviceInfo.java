package com.solsatra.android.wrapper;

import android.os.Build;

/**
 * The device's facts for reports.
 */
public final class DeviceInfo {
    private static DeviceInfo instance;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /** "maker|model|release|sdk|language". */
    public String getDeviceData() {
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT + "|"
                + java.util.Locale.getDefault().getLanguage();
    }
}
