package com.ad.session;

/**
 * Callback registered through ScriptLoader.setListener; SessionManager implements refresh().
 */
public interface ScriptLoadListener {
    void refresh();
}
