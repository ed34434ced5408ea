// Stand-in for Google Play services' immutable player.
package com.google.android.gms.games;

import android.net.Uri;

public final class PlayerEntity implements Player {
    private final String id;
    private final String name;
    private final Uri iconUri;
    private final String iconUrl;
    private final Uri hiResUri;
    private final String hiResUrl;

    public PlayerEntity(Player player) {
        this.id = player.Ph();
        this.name = player.getDisplayName();
        this.iconUri = player.Pk();
        this.iconUrl = player.Pl();
        this.hiResUri = player.Pm();
        this.hiResUrl = player.Pn();
    }

    public String Ph() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean Pj() {
        return iconUri != null;
    }

    public Uri Pk() {
        return iconUri;
    }

    public String Pl() {
        return iconUrl;
    }

    public Uri Pm() {
        return hiResUri;
    }

    public String Pn() {
        return hiResUrl;
    }

    public Player freeze() {
        return this;
    }
}
