/*
 * Tags a view with a new ViewTag, replacing any tag it held, or clears the view's tag.
 */
package com.solsatra.glads;

import android.view.View;
import android.view.ViewGroup;

public final class ViewTagHelper {
    private static ViewGroup container = null;

    public static void setViewTag(View v) {
        v.setTag(new ViewTag((byte) 0));
    }

    public static void clearViewTag(View v) {
        v.setTag(null);
    }
}
