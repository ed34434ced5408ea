/*
 * Value holder for one gift: a numeric code, an amount and its message text.
 */
package com.solsatra.android.GAND.sns;

public final class GiftEntry {
   public int code;
   public int amount;
   public String message;

   public GiftEntry(int code, int amount, String message) {
      this.code = code;
      this.amount = amount;
      this.message = message;
   }
}
