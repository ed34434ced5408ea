// Stand-in for Google Play services (the connection result of a Google API client). This host has no
// Play services, so no client ever connects and no result is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
