package com.solsatra.gllib.federation.listener;

/**
 * Receives enable and disable notifications, each carrying a boolean value.
 */
public interface StateListener {
    public void onDisabled(boolean value);

    public void onEnabled(boolean value);
}
