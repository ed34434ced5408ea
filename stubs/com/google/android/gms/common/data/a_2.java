// Stand-in for Google Play services' data buffer: rows of a data holder.
package com.google.android.gms.common.data;

public abstract class a_2 {
    protected final com.google.android.gms.internal.c.g bkq;

    protected a_2(com.google.android.gms.internal.c.g holder) {
        this.bkq = holder;
    }

    public abstract Object get(int position);
}
