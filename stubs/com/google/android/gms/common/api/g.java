// Stand-in for Google Play services' API client base. With no Play services on this host no call is
// ever answered: a call gives a pending result that never completes.
package com.google.android.gms.common.api;

public abstract class g {
    public static <R extends j> h<R> NY() {
        return new h<R>();
    }
}
