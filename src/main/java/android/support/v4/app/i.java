package android.support.v4.app;

import android.content.Context;
import android.location.LocationManager;

import com.solsatra.android.wrapper.AppContext;

/**
 * Support-library location check under the obfuscated name the code calls.
 */
public final class i {
    private i() {
    }

    /** Whether the device's location services are on. */
    public static boolean M() {
        LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }
}
