/*
 * Buffer over the inherited bkq whose get builds a new d for the requested position on every call.
 */
package com.google.android.gms.games.c;

public final class b extends com.google.android.gms.common.data.a_2 {
   @Override
   public final Object get(int position) {
      return new d(this.bkq, position);
   }

   protected b() {
      super(null);
   }
}
