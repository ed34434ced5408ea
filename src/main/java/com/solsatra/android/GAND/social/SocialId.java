package com.solsatra.android.GAND.social;

import com.solsatra.gllib.federation.ServiceClient;

import java.util.ArrayList;

/**
 * A player's identity on a social network (1 Facebook, 6 Google): the account id there, the name
 * it shows, its friends, and the game service client signed in with it.
 */
public final class SocialId {
    public int provider;
    public String userId;
    public String name;
    public ArrayList<SocialId> children;
    public ServiceClient serviceClient;

    /**
     * The credential the game services know this identity by, as "network:id".
     */
    public final String getCredential() {
        String network;
        switch (this.provider) {
            case 1: network = "facebook"; break;
            case 6: network = "google"; break;
            default: network = "anonymous"; break;
        }
        return network + ':' + this.userId;
    }
}
