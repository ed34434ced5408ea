package com.ad.session;

public interface AppStateListener {
    /**
     * active is true when the screen is on and unlocked, and false after it turns off.
     */
    void onAppStateChanged(boolean active);
}
