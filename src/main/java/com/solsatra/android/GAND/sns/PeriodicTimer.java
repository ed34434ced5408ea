/*
 * Tracks whether an interval in milliseconds has passed since a reference time taken from
 * TimerManager.startTime, with pausing.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.TimerManager;

public final class PeriodicTimer {
    public int intervalMs;
    public boolean enabled;
    public long lastTimestamp;
    private boolean paused;

    public PeriodicTimer() {
        this.intervalMs = 600000;
        this.lastTimestamp = TimerManager.startTime;
    }

    public PeriodicTimer(int intervalMs) {
        this.intervalMs = intervalMs;
        // Starting from 0 means isDue turns true once startTime reaches intervalMs.
        this.lastTimestamp = 0L;
    }

    /**
     * Pausing and resuming both reset the reference, so after a resume the full interval must pass
     * again.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        this.lastTimestamp = TimerManager.startTime;
    }

    // True once the interval has elapsed since the last reset, unless paused
    public final boolean isDue() {
        return !this.paused && TimerManager.startTime - this.lastTimestamp >= (long) this.intervalMs;
    }
}
