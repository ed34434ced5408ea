/*
 * Binder proxy base that holds the remote IBinder and the descriptor biZ; unlike the binder, biZ
 * is visible within the package. b transacts synchronously and recycles the request in every case.
 * The reply goes to the caller to recycle, but on a RuntimeException b recycles it itself and
 * rethrows.
 */
package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
   private final IBinder bpn;
   final String biZ;

   protected a_2(IBinder binder, String descriptor) {
      this.bpn = binder;
      this.biZ = descriptor;
   }

   @Override
   public IBinder asBinder() {
      return this.bpn;
   }

   // Always transacts with code 2; the code argument is not used
   protected final Parcel b(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         this.bpn.transact(2, data, reply, 0);
         reply.readException();
      } catch (RuntimeException exception) {
         reply.recycle();
         throw exception;
      } finally {
         data.recycle();
      }

      return reply;
   }
}
