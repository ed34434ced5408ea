/*
 * Holds the visibility of one activity, updated by an ActivityLifecycleListener that register
 * installs on the activity's Application. Both are held weakly, so neither is kept alive by this
 * object.
 */
package com.ixdenor.bridge;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

final class ActivityTracker implements Visibility {
    final WeakReference<Application> applicationRef;
    final WeakReference<Activity> activityRef;
    final ActivityRemover listener;
    /**
     * Starts false and stays false until a start or resume callback arrives for the activity.
     */
    boolean visible;
    private boolean registered;

    ActivityTracker(Activity activity, ActivityRemover activityRemover) {
        this.applicationRef = new WeakReference(activity.getApplication());
        this.activityRef = new WeakReference(activity);
        this.listener = activityRemover;
        this.registered = false;
    }

    @Override
    public final boolean isVisible() {
        return this.visible;
    }

    @Override
    public final void register() {
        // Each call installs another listener; ActivityBridgeProvider calls it once, right after
        // inserting this tracker.
        this.applicationRef.get().registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this, (byte) 0));
    }
}
