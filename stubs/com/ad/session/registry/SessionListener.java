// Stand-in for the ad-viewability SDK's registry listener.
package com.ad.session.registry;

public interface SessionListener {
    void onSessionAdded(SessionRegistry sessionRegistry);

    void onSessionRemoved(SessionRegistry sessionRegistry);
}
