package com.dratetro.view;

import android.app.Activity;
import android.view.View;

/**
 * Weak holder limited to views, so holding one never keeps the view alive.
 */
public class WeakViewHolder<T extends View> extends WeakHolder<T> {
    public WeakViewHolder(Activity activity) {
        // Holds the activity, which addActivity matches by; the raw set casts it to nothing.
        super(null);
        ((WeakHolder) this).set(activity);
    }

    public WeakViewHolder(T t) {
        super(t);
    }
}
