/*
 * Creates bridges for one activity while sharing process-wide state. A static map holds one
 * Visibility tracker per activity, registered for lifecycle callbacks when first inserted and
 * dropped again through removeActivity. A static controller is set once, a ScriptController, or a
 * NoOpController if that constructor throws. createBridge hands the shared controller, this
 * provider and a weak reference to the WebView to BridgeSelector, and any exception there yields a
 * NoOpBridge.
 */
package com.ixdenor.bridge;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

final class ActivityBridgeProvider extends BridgeProvider implements ActivityRemover {
    /**
     * Set once per process by the first provider whose compareAndSet succeeds; later providers
     * reuse it.
     */
    private static final AtomicReference<BridgeController> sharedController;
    /**
     * One tracker per activity; an entry leaves only through removeActivity, which the activity's
     * lifecycle listener calls on destroy.
     */
    private static final ConcurrentMap<Activity, Visibility> activityListeners;
    final Visibility listener;

    static {
        sharedController = new AtomicReference();
        activityListeners = new ConcurrentHashMap();
    }

    ActivityBridgeProvider(Activity activity) {
        new Config();
        if (!activityListeners.containsKey(activity)) {
            Visibility activityTracker = new ActivityTracker(activity, this);
            // Only the thread whose putIfAbsent inserts the tracker registers it, so racing
            // providers for one activity register a single lifecycle listener.
            if (activityListeners.putIfAbsent(activity, activityTracker) == null) {
                activityTracker.register();
            }
        }
        // Read back from the map, so this may be a tracker another provider created, and its
        // remover is that provider.
        this.listener = activityListeners.get(activity);
        if (sharedController.get() == null) {
            activity.getApplicationContext();
            BridgeController noOpController = new NoOpController();
            try {
                noOpController = new ScriptController();
            } catch (Exception unused) {
            }
            // If another thread set the controller first, this instance is dropped and the
            // existing one stays.
            sharedController.compareAndSet(null, noOpController);
        }
    }

    @Override
    public final Bridge createBridge(WebView webView) {
        Bridge noOpBridge;
        try {
            // The WebView is held weakly so the supplier does not keep it alive.
            WeakReference weakReference = new WeakReference(webView);
            BridgeController bridgeController = sharedController.get();
            noOpBridge = BridgeSelector.select(bridgeController, new BridgeSupplier(this, weakReference, bridgeController), new DefaultSource());
        } catch (Exception unused) {
            noOpBridge = new NoOpBridge();
        }
        return noOpBridge;
    }

    @Override
    public final void removeActivity(Activity activity) {
        activityListeners.remove(activity);
    }
}
