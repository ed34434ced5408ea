/*
 * Keeps one object through a WeakReference, so the holder never keeps it alive; set swaps in a new
 * reference, and contains compares by equals and is false once the object is collected.
 */
package com.dratetro.view;

import java.lang.ref.WeakReference;

public class WeakHolder<T> {
    public WeakReference<T> ref;

    public WeakHolder(T t) {
        ref = new WeakReference<T>(t);
    }

    public final boolean contains(Object obj) {
        T t = ref.get();
        return t != null && obj != null && t.equals(obj);
    }

    public final void set(T t) {
        ref = new WeakReference<T>(t);
    }
}
