/*
 * Binder interface with one call that takes a String and a Bundle and returns a Bundle.
 */
package com.google.android.gms.internal.b;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface d extends IInterface {
   Bundle a(String arg, Bundle bundle) throws RemoteException;
}
