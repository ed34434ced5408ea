// Stand-in for Google Play services' auth utility: clearing a cached access token. This host has no
// Google account service to hold a token, so clearing needs only a token to be given.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class b {
    private b() {
    }

    public static void o(Context context, String token) throws c, a_2, IOException {
        if (token == null || token.length() == 0) {
            throw new a_2("no token to clear");
        }
    }
}
