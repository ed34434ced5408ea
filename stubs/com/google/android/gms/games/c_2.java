// Stand-in for Google Play services' Games options builder, with the defaults the options take.
package com.google.android.gms.games;

import java.util.ArrayList;

public final class c_2 {
    /** Show the "connecting" pop-up. */
    public boolean bnp = true;
    /** Gravity of the pop-up. */
    public int bnq = 17;
    /** SDK variant. */
    public int bns = 4368;
    /** Proxied APIs. */
    public ArrayList<String> bnu = new ArrayList<String>();

    public c_2(byte b) {
    }
}
