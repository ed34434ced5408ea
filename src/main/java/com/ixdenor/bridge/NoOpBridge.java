package com.ixdenor.bridge;

final class NoOpBridge implements Bridge {
    NoOpBridge() {
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    /**
     * Nothing to measure, so nothing starts.
     */
    @Override
    public final void start() {
    }
}
