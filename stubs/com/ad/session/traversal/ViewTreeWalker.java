// Stand-in for the ad-viewability SDK's full traversal: every visible view of the activities.
package com.ad.session.traversal;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewTreeWalker extends SimpleViewTraversal {
    @Override
    public List<View> getChildViews(View view) {
        if (!(view instanceof ViewGroup)) {
            return super.getChildViews(view);
        }
        List<View> views = new ArrayList<View>();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                views.add(child);
            }
        }
        return views;
    }
}
