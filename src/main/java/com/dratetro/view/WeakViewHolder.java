package com.dratetro.view;

import android.app.Activity;
import android.view.View;

/**
 * Weak holder limited to views, so holding one never keeps the view alive.
 */
public class WeakViewHolder<T extends View> extends WeakHolder<T> {
    public WeakViewHolder(Activity activity) {
        // Holds the activity itself, which SessionManager.addActivity matches by: set through the raw
        // type, so no cast to View runs.
        super(null);
        ((WeakHolder) this).set(activity);
    }

    public WeakViewHolder(T t) {
        super(t);
    }
}
