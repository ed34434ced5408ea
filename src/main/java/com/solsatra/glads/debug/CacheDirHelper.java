package com.solsatra.glads.debug;

import android.view.ViewGroup;

public final class CacheDirHelper {
    public static String getCacheDirPath() {
        return ((ViewGroup)null).getContext().getCacheDir().getAbsolutePath();
    }
}
