package android.support.v4.app;

import android.content.Context;
import android.location.LocationManager;

import com.solsatra.android.wrapper.AppContext;

/**
 * Support-library location check.
 */
public final class LocationUtils {
    private LocationUtils() {
    }

    /** Whether the device's location services are on. */
    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}
