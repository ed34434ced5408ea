/*
 * Pairs a Packet of item information with a count.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.gllib.stream.Packet;

public final class ItemHolder {
   public Packet itemInfo;
   public int count;
}
