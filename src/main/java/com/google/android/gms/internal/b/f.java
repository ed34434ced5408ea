/*
 * Proxy for d built on internal.a.a_2, so it uses that class's PX and its b, which sends the given
 * code. a writes the string, then writes the bundle via c.a, and sends code 2. It then decodes the
 * reply through c.a with Bundle.CREATOR and recycles the reply.
 */
package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class f extends com.google.android.gms.internal.a.a_2 implements d {
   f(IBinder binder) {
      super(binder, "com.google.android.auth.IAuthManagerService");
   }

   @Override
   public final Bundle a(String arg, Bundle bundle) throws RemoteException {
      // The token comes first so the service's enforceInterface check passes.
      Parcel data = this.PX();
      data.writeString(arg);
      c.a(data, bundle);
      // b recycles data, so the request must not be used after this call.
      Parcel reply = this.b(2, data);
      Bundle result = c.a(reply, Bundle.CREATOR);
      reply.recycle();
      return result;
   }
}
