// Stand-in for the ad-viewability SDK's list of the activities whose views are walked.
package com.ad.session.activity;

import com.dratetro.view.WeakViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class ActivityRegistry {
    private static final ActivityRegistry instance = new ActivityRegistry();
    public final List<WeakViewHolder> weakHolders = new ArrayList<WeakViewHolder>();

    public static ActivityRegistry getInstance() {
        return instance;
    }
}
