/*
 * Binder interface with a boolean query PY and a string query getId; both can throw
 * RemoteException.
 */
package com.google.android.gms.internal.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface d extends IInterface {
   boolean PY() throws RemoteException;

   String getId() throws RemoteException;
}
