/*
 * Supplies the current MoatState and accepts listeners to be told when ready.
 */
package com.ixdenor.bridge;

interface BridgeController {
    void addListener(ReadyListener readyListener);

    MoatState getState();
}
