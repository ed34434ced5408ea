// Stand-in for the ad-viewability SDK's shallow traversal: the screen and the activities' root
// views, with their bounds on screen.
package com.ad.session.traversal;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.ad.session.activity.ActivityRegistry;
import com.dratetro.tree.TreeWalker;
import com.dratetro.view.WeakViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SimpleViewTraversal implements ViewTraversal {
    @Override
    public JSONObject createNode(View view) {
        if (view == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            return TreeWalker.createBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return TreeWalker.createBounds(location[0], location[1], view.getWidth(), view.getHeight());
    }

    /**
     * Nodes are complete when created; nothing is added afterwards.
     */
    @Override
    public void finishNode(JSONObject node) {
    }

    @Override
    public ViewTraversal getChildTraversal() {
        return this;
    }

    /**
     * Below the screen come the root views of the registered activities; their insides are not
     * read.
     */
    @Override
    public List<View> getChildViews(View view) {
        List<View> views = new ArrayList<View>();
        if (view == null) {
            for (WeakViewHolder holder : ActivityRegistry.getInstance().weakHolders) {
                Object owner = holder.ref.get();
                if (owner instanceof Activity && ((Activity) owner).getWindow() != null) {
                    views.add(((Activity) owner).getWindow().getDecorView());
                }
            }
        }
        return views;
    }
}
