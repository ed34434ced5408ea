package com.ixdenor.bridge;

/**
 * Handle for a WebView's bridge. start begins measuring; isActive reports whether it is running.
 */
public interface Bridge {
    boolean isActive();

    void start();
}
