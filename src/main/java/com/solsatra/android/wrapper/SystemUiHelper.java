package com.solsatra.android.wrapper;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the game full screen: hides the status and navigation bars (sticky immersive).
 */
public final class SystemUiHelper {
    private SystemUiHelper() {
    }

    public static void refresh(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void onFocusGained(Activity activity) {
        refresh(activity);
    }
}
