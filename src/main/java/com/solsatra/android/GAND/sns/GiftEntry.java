package com.solsatra.android.GAND.sns;

public final class GiftEntry {
   public int name;
   public int amount;
   public String message;

   public GiftEntry(int name, int amount, String message) {
      this.name = name;
      this.amount = amount;
      this.message = message;
   }
}
