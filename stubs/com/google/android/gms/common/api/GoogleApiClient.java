// Stand-in for Google Play services' API client (connect, disconnect, connection state).
package com.google.android.gms.common.api;

public abstract class GoogleApiClient extends g {
    public abstract boolean isConnected();

    public abstract void connect();

    public abstract void disconnect();
}
