package com.solsatra.android.wrapper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last known position. Status 0 when one is known, 1 when there is none or no permission.
 */
public final class LocationHelper {
    private LocationHelper() {
    }

    private static Location last() {
        Context ctx = AppContext.getContext();
        LocationManager lm = ctx == null ? null : (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static int getStatus() {
        return last() != null ? 0 : 1;
    }

    public static double getLatitude() {
        Location l = last();
        return l != null ? l.getLatitude() : 0.0;
    }

    public static double getLongitude() {
        Location l = last();
        return l != null ? l.getLongitude() : 0.0;
    }

    public static float getAccuracy() {
        Location l = last();
        return l != null ? l.getAccuracy() : 0.0f;
    }
}
