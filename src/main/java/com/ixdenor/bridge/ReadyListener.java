/*
 * Callback that StateChangeListener runs on every queued listener each time the state becomes ON.
 */
package com.ixdenor.bridge;

public interface ReadyListener {
    void onReady();
}
