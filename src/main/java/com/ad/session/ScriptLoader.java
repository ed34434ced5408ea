package com.ad.session;

import android.content.Context;

public final class ScriptLoader {
    private static ScriptLoader instance = new ScriptLoader();
    static ScriptLoadListener listener;
    static ScriptDownloader loadTask;
    static TimerHandler pollHandler;
    static final Runnable pollTask = new PollRunnable();

    public static ScriptLoader getInstance() {
        return instance;
    }

    /**
     * Starts at most one download, and none once the bridge is available. loadTask stays set, so
     * later calls do nothing.
     */
    static void loadScript() {
        if (!AvidBridge.isAvailable() && loadTask == null) {
            loadTask = new ScriptDownloader((byte) 0);
            loadTask.execute(new String[]{"https://mobile-static.adsafeprotected.com/avid-v2.js"});
        }
    }

    public static void setListener(ScriptLoadListener listener) {
        ScriptLoader.listener = listener;
    }

    /**
     * The poll handler is bound to this context before the script is requested.
     */
    public static void start(Context context) {
        pollHandler = new TimerHandler(context);
        loadScript();
    }
}
