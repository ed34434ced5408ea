package com.solsatra.android.wrapper;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * On resume, clears the game's notifications from the status bar: the player has come back.
 */
public final class NotificationDetector {
    private NotificationDetector() {
    }

    public static void onResume() {
        Activity a = AppContext.getActivity();
        if (a != null) {
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
            }
        }
    }
}
