// Stand-in for the ad-viewability SDK's internal session record, keyed by its id.
package com.ad.session.ad;

public final class AdSession {
    public final String sessionId;

    public AdSession(String sessionId) {
        this.sessionId = sessionId;
    }
}
