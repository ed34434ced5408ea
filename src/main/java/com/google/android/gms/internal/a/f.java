/*
 * Proxy for d that sends each call over the binder through a_2. getId sends code 1 with a
 * token-only request and reads back a string. PY passes the request through c.d, sends code 2 and
 * reads the boolean with c.c. Each method recycles its reply after reading.
 */
package com.google.android.gms.internal.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.b.c;

public final class f extends a_2 implements d {
   f(IBinder binder) {
      super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
   }

   @Override
   public final boolean PY() throws RemoteException {
      Parcel data = this.PX();
      c.d(data);
      // b recycles data, so the request must be complete before this call and must not be used
      // after it.
      Parcel reply = this.b(2, data);
      boolean result = c.c(reply);
      reply.recycle();
      return result;
   }

   @Override
   public final String getId() throws RemoteException {
      Parcel reply = this.b(1, this.PX());
      String id = reply.readString();
      reply.recycle();
      return id;
   }
}
