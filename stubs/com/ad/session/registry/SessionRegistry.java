// Stand-in for the ad-viewability SDK's registry of open sessions, keyed by session id.
package com.ad.session.registry;

import com.ad.session.ad.AdSession;
import com.ad.session.ad.web.WebAdSession;

import java.util.HashMap;

public final class SessionRegistry {
    private static final SessionRegistry instance = new SessionRegistry();
    public final HashMap<String, AdSession> adSessions = new HashMap<String, AdSession>();
    public final HashMap<String, WebAdSession> webSessions = new HashMap<String, WebAdSession>();
    public SessionListener listener;

    public static SessionRegistry getInstance() {
        return instance;
    }

    public boolean hasSessions() {
        return !adSessions.isEmpty();
    }
}
