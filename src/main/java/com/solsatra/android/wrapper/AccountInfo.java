/*
 * Keeps the player's credential and Facebook and Google ids as static strings, empty until set,
 * and adds them as query parameters to AppContext's account page link.
 */
package com.solsatra.android.wrapper;

/**
 * The player's accounts, for the account page link.
 */
public final class AccountInfo {
    private static String credential = "";
    private static String facebookId = "";
    private static String googleId = "";

    private AccountInfo() {
    }

    public static void setCredential(String value) {
        credential = value;
    }

    public static void setFacebookId(String value) {
        facebookId = value;
    }

    public static void setGoogleId(String value) {
        googleId = value;
    }

    public static String buildLink() {
        // Uri.Builder percent-encodes each value, and an id never set still appears as an empty
        // parameter.
        return android.net.Uri.parse(AppContext.buildLink("account", null)).buildUpon()
                .appendQueryParameter("credential", credential)
                .appendQueryParameter("fb", facebookId)
                .appendQueryParameter("gp", googleId).build().toString();
    }
}
