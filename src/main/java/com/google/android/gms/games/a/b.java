/*
 * Deprecated result object that holds a g and a Status in public final fields; Oc returns the
 * Status and PB returns g.a applied to the held g.
 */
package com.google.android.gms.games.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.j;
import com.google.android.gms.internal.c.g;

@Deprecated
public class b implements j {
   public final g boe;
   public final Status bod;

   public b(g dataHolder, Status status) {
      this.boe = dataHolder;
      this.bod = status;
   }

   @Override
   public Status Oc() {
      return this.bod;
   }

   public String PB() {
      return g.a(this.boe);
   }
}
