// Stand-in for the publisher's tracking SDK (analytics events). It is not the real SDK and sends
// nothing to a server: events are queued, in order, while the tracker exists and is not paused,
// and each update() writes the queued events to the Android log; shutdown drops the tracker.
package com.solsatra.sdk.tracking;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TrackingSdk {
    private static final int MAX_QUEUED = 1000;
    private static TrackingSdk instance;

    private final String gameIdentity;
    private String userId;
    private boolean paused;
    private final List<String> queued = new ArrayList<String>();

    private TrackingSdk(String gameIdentity) {
        this.gameIdentity = gameIdentity;
    }

    /**
     * identity is "product:ggi:version:platform:shop"; the tracker is kept process-wide.
     */
    public static TrackingSdk create(String identity, String igpCode, String anonymousId, String deviceId, String userKind) {
        instance = new TrackingSdk(identity);
        instance.userId = anonymousId;
        return instance;
    }

    public static TrackingSdk getInstance() {
        return instance;
    }

    /**
     * The stand-in has no server configuration, so no event id is blocked.
     */
    public static boolean isBlocked(int eventId) {
        return false;
    }

    /**
     * Tracking is locked while no tracker exists.
     */
    public static boolean isLockTracking() {
        return instance == null;
    }

    public static void trackEvent(int eventId, Object... params) {
        TrackingSdk tracker = instance;
        if (tracker == null || tracker.paused) {
            return;
        }
        synchronized (tracker.queued) {
            if (tracker.queued.size() == MAX_QUEUED) {
                tracker.queued.remove(0);
            }
            tracker.queued.add(eventId + " " + tracker.userId + " " + Arrays.deepToString(params));
        }
    }

    public static void setUserId(String userId) {
        if (instance != null) {
            instance.userId = userId;
        }
    }

    public static void onPause() {
        if (instance != null) {
            instance.paused = true;
        }
    }

    public static void onResume() {
        if (instance != null) {
            instance.paused = false;
        }
    }

    /**
     * Called every frame by the game: the queued events are sent, here to the log.
     */
    public static void update() {
        TrackingSdk tracker = instance;
        if (tracker != null && !tracker.paused) {
            synchronized (tracker.queued) {
                for (String event : tracker.queued) {
                    Log.i("Tracking", tracker.gameIdentity + " " + event);
                }
                tracker.queued.clear();
            }
        }
    }

    public static void shutdown() {
        instance = null;
    }
}
