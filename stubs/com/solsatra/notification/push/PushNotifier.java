// Stand-in for the publisher's push-notification SDK (local reminders and the online push
// registration). It shows nothing and reaches no push service: it keeps the scheduled local
// notifications with their due times, hands out a device token of its own, and records the
// registration id and user credential the game gives it.
package com.solsatra.notification.push;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public final class PushNotifier {
    private static final List<Hashtable> scheduled = new ArrayList<Hashtable>();
    private static boolean localEnabled = true;
    private static boolean onlineEnabled = true;
    private static String token;
    private static String registrationId;
    private static String userCredential;

    private PushNotifier() {
    }

    /**
     * notification holds the texts ("subject", "body", ...); it is due delaySeconds from now. A
     * notification arriving while local notifications are off is dropped.
     */
    public static synchronized void schedule(Hashtable notification, String delaySeconds, String repeat, boolean local) {
        if (local && !localEnabled) {
            return;
        }
        Hashtable entry = new Hashtable(notification);
        entry.put("due", String.valueOf(System.currentTimeMillis() + Long.parseLong(delaySeconds) * 1000L));
        entry.put("repeat", repeat);
        scheduled.add(entry);
    }

    public static synchronized void cancelAll() {
        scheduled.clear();
    }

    public static synchronized void setLocalEnabled(boolean enabled) {
        localEnabled = enabled;
        if (!enabled) {
            scheduled.clear();
        }
    }

    public static synchronized void setOnlineEnabled(boolean enabled) {
        onlineEnabled = enabled;
    }

    public static synchronized void setRegistrationId(String id) {
        registrationId = id;
    }

    public static synchronized void setUserCredential(String credential) {
        userCredential = credential;
    }

    /**
     * The device's push token, made once; empty while online pushes are off.
     */
    public static synchronized String getToken() {
        if (!onlineEnabled) {
            return "";
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
