// Stand-in for Google Play services' call result, carrying its status.
package com.google.android.gms.common.api;

public interface j {
    Status Oc();
}
