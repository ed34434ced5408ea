/*
 * Base for binder proxies that keeps the remote IBinder and the interface descriptor. PX starts
 * each request with that descriptor as its token, and b runs a blocking transact with flags 0. b
 * always recycles the request parcel, and the returned reply belongs to the caller, who must
 * recycle it. On a RuntimeException, b recycles the reply itself before rethrowing.
 */
package com.google.android.gms.internal.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
   private final IBinder blG;
   private final String bpm;

   protected a_2(IBinder binder, String descriptor) {
      this.blG = binder;
      this.bpm = descriptor;
   }

   @Override
   public IBinder asBinder() {
      return this.blG;
   }

   // New request parcel carrying the interface token
   protected final Parcel PX() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(this.bpm);
      return parcel;
   }

   // Sends the request, recycles it and returns the reply parcel
   protected final Parcel b(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         this.blG.transact(code, data, reply, 0);
         // readException rethrows any exception the remote side wrote into the reply, so callers
         // can read result data directly after b returns.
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
