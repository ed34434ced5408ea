// Stand-in for Google Play services' Games entry points: the achievements API (bnm), the players API
// (bnn) and sign-out. No player is ever signed in on this host.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.g;

public final class a_2 {
    public static final com.google.android.gms.games.a.a_2 bnm = new com.google.android.gms.games.a.a_2();
    public static final Players bnn = new Players();

    private a_2() {
    }

    public static final class Players {
        /** The signed-in player; without Play services no client connects, so there is none. */
        public Player c(GoogleApiClient client) {
            return null;
        }
    }

    /** The games client of an API client, which opens the games screens. */
    public static final class Client {
        /** The achievements screen. */
        public Intent PK() {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.play.games");
        }
    }

    public static Client a(g client) {
        return new Client();
    }

    public static void b(GoogleApiClient client) {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }
}
