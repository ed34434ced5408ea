// Stand-in for Google Play services' result callback.
package com.google.android.gms.common.api;

public interface k {
    void a(j result);
}
