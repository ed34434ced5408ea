package com.solsatra.sdk.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.AdManager;

/**
 * The CRM's link to the platform: the network state it checks before asking for campaign
 * content, and what the loaded campaigns hold, handed on to the ad code.
 */
public final class CrmBridge {
    private static boolean trackAdsFlow;
    private static boolean purchaseActionsPresent;
    private static boolean resourceActionsPresent;

    private CrmBridge() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The ad tags of the campaigns, as a JSON array text, go with every later ad request.
     */
    public static void setAdsTags(String tags) {
        AdManager.setTags(tags);
    }

    public static void setTrackAdsFlow(boolean enabled) {
        CrmBridge.trackAdsFlow = enabled;
    }

    public static void setPurchaseActionsPresent(boolean present) {
        CrmBridge.purchaseActionsPresent = present;
    }

    public static void setResourceActionsPresent(boolean present) {
        CrmBridge.resourceActionsPresent = present;
    }
}
