package com.dratetro.view;

import android.app.Activity;
import android.view.View;

/**
 * Weak holder limited to views, so holding one never keeps the view alive.
 */
public class WeakViewHolder<T extends View> extends WeakHolder<T> {
    public WeakViewHolder(Activity activity) {
        super((T) (Object) activity);
    }

    public WeakViewHolder(T t) {
        super(t);
    }
}
