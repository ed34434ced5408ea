// Stand-in for the Facebook SDK (Graph API requests). This host reaches no Graph service: a
// friends request answers with the friends a test gave the token's user (setFriends), else none.
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public final class GraphRequest {
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects);
    }

    private static final Map<String, JSONArray> friends = new HashMap<String, JSONArray>();
    private final GraphJSONArrayCallback callback;
    private final String userId;

    private GraphRequest(String userId, GraphJSONArrayCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    /** The friends ({"id", "name", "first_name", "last_name"} each) Facebook lists for the user. */
    public static synchronized void setFriends(String userId, JSONArray list) {
        friends.put(userId, list);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token.getUserId(), callback);
    }

    public void executeAsync() {
        JSONArray list;
        synchronized (GraphRequest.class) {
            list = friends.get(userId);
        }
        callback.onCompleted(list);
    }
}
