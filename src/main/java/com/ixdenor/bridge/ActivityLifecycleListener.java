/*
 * Forwards application lifecycle callbacks for one tracked activity into its ActivityTracker.
 * Callbacks for other activities are ignored. Start and resume set the tracker visible, pause and
 * stop clear it, and destroy clears it, unregisters this listener and asks the tracker's remover
 * to drop the activity.
 */
package com.ixdenor.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private ActivityTracker tracker;

    private ActivityLifecycleListener(ActivityTracker activityTracker) {
        this.tracker = activityTracker;
    }

    /**
     * The byte parameter is ignored; it only selects this package-visible constructor.
     */
    ActivityLifecycleListener(ActivityTracker activityTracker, byte b) {
        this(activityTracker);
    }

    /**
     * False for every activity once the tracked one has been garbage collected, so callbacks then
     * change nothing.
     */
    private boolean isOwnerActivity(Activity activity) {
        Activity activity2 = this.tracker.activityRef.get();
        return activity2 != null && activity2.equals(activity);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Unregistering here means this listener stops receiving callbacks after its activity's
        // destroy; any exception on the way is swallowed, which also skips the later steps.
        try {
            if (isOwnerActivity(activity)) {
                this.tracker.visible = false;
                this.tracker.applicationRef.get().unregisterActivityLifecycleCallbacks(this);
                if (this.tracker.listener != null) {
                    // Removes the activity's map entry so a later provider for an equal activity
                    // registers a fresh tracker.
                    this.tracker.listener.removeActivity(activity);
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (isOwnerActivity(activity)) {
            // Paused and stopped both clear the flag, so visible is true only from a start or
            // resume until the next pause or stop.
            this.tracker.visible = false;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (isOwnerActivity(activity)) {
            this.tracker.visible = true;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (isOwnerActivity(activity)) {
            this.tracker.visible = true;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (isOwnerActivity(activity)) {
            this.tracker.visible = false;
        }
    }
}
