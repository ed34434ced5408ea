// Stand-in for Google Play services' parcel helper used by the binder proxies in
// com.google.android.gms.internal.a and .b: booleans and nullable parcelables on the wire.
package com.google.android.gms.internal.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class c {
    private c() {
    }

    /** Writes the boolean true. */
    public static void d(Parcel parcel) {
        parcel.writeInt(1);
    }

    public static boolean c(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    /** Writes a presence flag, then the parcelable when there is one. */
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
