// Stand-in for the ad-viewability SDK's WebView session: the ad views it owns and the bridge that
// pushes state into the ad's WebView.
package com.ad.session.ad.web;

import android.view.View;

import com.ad.session.registry.SessionRegistry;
import com.dratetro.tree.TreeWalker;
import com.dratetro.webview.WebViewSession;

import java.util.ArrayList;
import java.util.List;

public final class WebAdSession {
    private final String id;
    public final List<View> adViews = new ArrayList<View>();
    public final WebViewSession bridge;
    public SessionRegistry registry;

    public WebAdSession(String id, WebViewSession bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return bridge.sessionActive;
    }

    /**
     * Sends the session context again, as after the script has been loaded.
     */
    public void reset() {
        bridge.updateAvidContext();
    }

    /**
     * The ad view was not on screen in the last walk: the ad gets an empty tree.
     */
    public void skipUpdate() {
        if (isActive()) {
            bridge.updateNativeViewState(TreeWalker.createEmptyTree().toString());
        }
    }
}
