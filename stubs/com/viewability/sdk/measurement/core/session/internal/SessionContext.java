// Stand-in for the ad-viewability SDK's session context: what is sent to the verification script
// about one ad session.
package com.viewability.sdk.measurement.core.session.internal;

import com.ad.session.BuildInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionContext {
    private final String sessionId;
    private final String sessionType;
    private final String partnerVersion;

    public SessionContext(String sessionId, String sessionType, String partnerVersion) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.partnerVersion = partnerVersion;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("avidAdSessionId", sessionId);
            json.put("avidAdSessionType", sessionType);
            json.put("partner", BuildInfo.getVendor());
            json.put("partnerVersion", partnerVersion);
            json.put("avidLibraryVersion", BuildInfo.getVersion());
        } catch (JSONException e) {
            // keys and values are plain strings
        }
        return json;
    }
}
