// Stand-in for Google Play services' Games player (id, name, images).
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.common.data.g;

public interface Player extends g<Player> {
    /** Player id. */
    String Ph();

    String getDisplayName();

    /** Whether the player has an icon image. */
    boolean Pj();

    /** Icon image URI. */
    Uri Pk();

    /** Icon image URL. */
    String Pl();

    /** High-resolution image URI. */
    Uri Pm();

    /** High-resolution image URL. */
    String Pn();
}
