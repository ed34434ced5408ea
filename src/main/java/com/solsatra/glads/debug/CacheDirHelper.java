package com.solsatra.glads.debug;

import com.solsatra.glads.AdManager;

public final class CacheDirHelper {
    public static String getCacheDirPath() {
        return AdManager.getAdContainer().getContext().getCacheDir().getAbsolutePath();
    }
}
