// Stand-in for the ad-viewability SDK's view traversal: how one level of the view tree is read.
package com.ad.session.traversal;

import android.view.View;

import java.util.List;

import org.json.JSONObject;

public interface ViewTraversal {
    JSONObject createNode(View view);

    void finishNode(JSONObject node);

    ViewTraversal getChildTraversal();

    List<View> getChildViews(View view);
}
