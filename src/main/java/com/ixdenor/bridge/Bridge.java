package com.ixdenor.bridge;

/**
 * Handle for a WebView's bridge. isActive reports whether it is running.
 */
public interface Bridge {
    boolean isActive();
}
