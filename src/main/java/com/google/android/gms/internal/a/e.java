/*
 * Stub base for the ads identifier service descriptor; m turns an IBinder into a d for callers.
 */
package com.google.android.gms.internal.a;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.b.b;

public abstract class e extends b implements d {
   // Local implementation if the binder has one, else a remote proxy
   public static d m(IBinder binder) {
      Object service;
      // A null binder gives a null service, so callers of m must check the result.
      if(binder == null) {
         service = null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
         // queryLocalInterface gives null for a binder from another process, which fails
         // instanceof and leads to the f proxy.
         if(local instanceof d) {
            service = (d)local;
         } else {
            service = new f(binder);
         }
      }

      return (d)service;
   }
}
