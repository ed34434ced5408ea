// Stand-in for Google Play services' Plus API entry: the account API (bzJ) clears the default account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class c {
    public static final Account bzJ = new Account();

    private c() {
    }

    public static final class Account {
        /** Forgets the client's default account, disconnecting a connected client. */
        public void e(GoogleApiClient client) {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        }
    }
}
