// Stand-in for Google Play services' Games options.
package com.google.android.gms.games;

import java.util.ArrayList;

public final class b_2 {
    final boolean showConnectingPopup;
    final int popupGravity;
    final int sdkVariant;
    final ArrayList<String> proxyApis;

    public b_2(boolean savedGames, boolean showConnectingPopup, int popupGravity, boolean requireGooglePlus, int sdkVariant,
            String forceResolveAccountKey, ArrayList<String> proxyApis, boolean unauthenticated, boolean skipPgaCheck,
            boolean skipWelcomePopup, Object extra, byte b) {
        this.showConnectingPopup = showConnectingPopup;
        this.popupGravity = popupGravity;
        this.sdkVariant = sdkVariant;
        this.proxyApis = proxyApis;
    }
}
