package com.solsatra.android.wrapper;

import android.content.Context;
import android.os.Vibrator;

/**
 * Whether the device can vibrate.
 */
public final class VibrationHelper {
    private VibrationHelper() {
    }

    public static boolean canVibrate() {
        Context ctx = AppContext.getContext();
        Vibrator v = ctx == null ? null : (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        return v != null && v.hasVibrator();
    }
}
