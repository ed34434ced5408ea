package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;

import java.util.Calendar;

/**
 * The game's clock: the device time moved by a debug offset, and an adjusted time that never runs
 * back when the device clock is set back. TimerManager extends it with the indexed timers.
 */
public class GameClock {
    /** Added to the device time by advanceTime (the debug menu moves the clock with it). */
    public static long timeOffset;
    /** Milliseconds since the clock started (moved with it by advanceTime), taken once per frame by TimerManager.update. */
    public static long startTime;
    /** The latest time the game has seen; saved, so a clock set back is noticed after a restart. */
    protected static long latestTime;
    private static final long bootTime = System.currentTimeMillis();

    public static long getCurrentTime() {
        return System.currentTimeMillis() + timeOffset;
    }

    public static void advanceTime(long ms) {
        timeOffset += ms;
    }

    /** False while the current time is behind the latest time seen, i.e. the clock was set back. */
    public static boolean hasValidClock() {
        return getCurrentTime() >= latestTime;
    }

    public static long getAdjustedTime() {
        return Math.max(getCurrentTime(), latestTime);
    }

    /** The same time of day, days later (or earlier when negative). */
    public static long addDays(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /** Frames call this: it takes the frame's clock and raises the latest time seen. */
    protected static void tick() {
        startTime = getCurrentTime() - bootTime;
        latestTime = Math.max(latestTime, getCurrentTime());
    }

    public static void setTimer(RecordStore store, int key, long time) {
        store.put(key, new Variant(time));
    }

    public static long getTimerRemaining(RecordStore store, int key) {
        return store.get(key).getLong(0L);
    }
}
