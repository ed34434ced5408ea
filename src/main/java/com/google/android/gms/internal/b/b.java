/*
 * Binder stub base whose asBinder returns the object itself. onTransact leaves codes above
 * 16777215 to Binder's default handling. For user call codes, it checks the request's interface
 * token and reports the call as unhandled.
 */
package com.google.android.gms.internal.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class b extends Binder implements IInterface {
   @Override
   public IBinder asBinder() {
      return this;
   }

   // Calls up to 0xFFFFFF only check the interface token and are not handled
   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean result;
      // 16777215 is Binder.LAST_CALL_TRANSACTION; higher codes are system transactions such as
      // INTERFACE_TRANSACTION.
      if(code > 16777215) {
         result = super.onTransact(code, data, reply, flags);
      } else {
         // enforceInterface throws SecurityException when the request's token differs from this
         // binder's descriptor.
         data.enforceInterface(this.getInterfaceDescriptor());
         result = false;
      }

      return result?true:false;
   }
}
