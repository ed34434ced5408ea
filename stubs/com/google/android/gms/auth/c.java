// Stand-in for Google Play services' auth error the user can resolve.
package com.google.android.gms.auth;

public class c extends a_2 {
    public c(String message) {
        super(message);
    }
}
