// Stand-in for Google Play services' freezable data: freeze() gives an immutable copy.
package com.google.android.gms.common.data;

public interface g<T> {
    T freeze();
}
