// Stand-in for Google Play services' pending result. This host has no Play services to answer a call,
// so the registered callback is kept but never called.
package com.google.android.gms.common.api;

public class h<R extends j> {
    private k callback;

    public final synchronized void a(k resultCallback) {
        callback = resultCallback;
    }
}
