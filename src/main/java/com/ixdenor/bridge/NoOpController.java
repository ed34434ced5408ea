/*
 * Controller whose state is always OFF and which drops listeners, so bridge clients built on it
 * never run commands or set the init flag.
 */
package com.ixdenor.bridge;

final class NoOpController implements BridgeController {
    NoOpController() {
    }

    @Override
    public final MoatState getState() {
        return MoatState.OFF;
    }

    @Override
    public final void addListener(ReadyListener readyListener) {
    }
}
