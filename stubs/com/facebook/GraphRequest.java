// Stand-in for the Facebook SDK (Graph API requests). This host reaches no Graph service: a
// request answers its callback with no data.
package com.facebook;

import org.json.JSONArray;

public final class GraphRequest {
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects);
    }

    private final GraphJSONArrayCallback callback;

    private GraphRequest(GraphJSONArrayCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        callback.onCompleted(null);
    }
}
