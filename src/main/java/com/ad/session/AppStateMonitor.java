package com.ad.session;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.ad.session.ad.web.WebAdSession;
import com.ad.session.registry.SessionRegistry;

import org.json.JSONObject;

/**
 * Tracks whether the screen is on and unlocked; screenOff is the only input to isActive.
 */
public final class AppStateMonitor {
    private static AppStateMonitor instance = new AppStateMonitor();
    boolean started;
    boolean screenOff;
    AppStateListener listener;
    Context context;
    BroadcastReceiver receiver;

    public static AppStateMonitor getInstance() {
        return instance;
    }

    /**
     * Does nothing without both a context and a receiver. Nulling receiver makes a second call do
     * nothing.
     */
    void unregister() {
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Only sessions reporting active get the new state; the others are skipped.
     */
    void updateAppState() {
        boolean isActive = isActive();
        for (WebAdSession webAdSession : SessionRegistry.getInstance().webSessions.values()) {
            if (webAdSession.isActive()) {
                String str;
                if (isActive) {
                    str = "active";
                } else {
                    str = "inactive";
                }
                webAdSession.bridge.evaluateScript("setAppState(" + JSONObject.quote(str) + ")");
            }
        }
    }

    public final boolean isActive() {
        if (screenOff) {
            return false;
        }
        return true;
    }
}
