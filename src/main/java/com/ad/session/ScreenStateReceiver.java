package com.ad.session;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Each branch acts only when screenOff really changes. It notifies only after start() has set
 * started, so broadcasts before that just record the state.
 */
final class ScreenStateReceiver extends BroadcastReceiver {
    private AppStateMonitor monitor;

    ScreenStateReceiver(AppStateMonitor appStateMonitor) {
        this.monitor = appStateMonitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Screen off always makes the app inactive.
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                if (monitor.screenOff != true) {
                    monitor.screenOff = true;
                    if (monitor.started) {
                        // Sessions are told first, then the listener, which starts or pauses the
                        // walker.
                        monitor.updateAppState();
                        if (monitor.listener != null) {
                            monitor.listener.onAppStateChanged(monitor.isActive());
                        }
                    }
                }
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                // Unlocking makes the app active again.
                if (monitor.screenOff != false) {
                    monitor.screenOff = false;
                    if (monitor.started) {
                        monitor.updateAppState();
                        if (monitor.listener != null) {
                            monitor.listener.onAppStateChanged(monitor.isActive());
                        }
                    }
                }
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                // SCREEN_ON alone does not count while the lock screen restricts input; in that
                // case USER_PRESENT clears screenOff later. Nothing happens if the keyguard
                // service is missing.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
                if (keyguardManager != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
                    if (monitor.screenOff != false) {
                        monitor.screenOff = false;
                        if (monitor.started) {
                            monitor.updateAppState();
                            if (monitor.listener != null) {
                                monitor.listener.onAppStateChanged(monitor.isActive());
                            }
                        }
                    }
                }
            }
        }
    }
}
