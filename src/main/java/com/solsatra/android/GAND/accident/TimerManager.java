package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Timers by index that run on the game clock, so they go on while the game is closed. When one
 * ends, update tells every listener its index through setIndex. Saved with the game (file 0).
 */
public final class TimerManager extends GameClock {
    private static TimerManager instance;

    /** Start time and length of timer i; a start time of 0 means timer i is not running. */
    public long[] startTimes = new long[0];
    public long[] durations = new long[0];
    private final ArrayList<IndexListener> listeners = new ArrayList<IndexListener>();

    public static TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /** Starts (or restarts) timer index to end duration ms from now. */
    public final void startTimer(int index, long duration) {
        if (index >= durations.length) {
            startTimes = Arrays.copyOf(startTimes, index + 1);
            durations = Arrays.copyOf(durations, index + 1);
        }
        startTimes[index] = getCurrentTime();
        durations[index] = duration;
    }

    public final boolean isTimerActive(int index) {
        return index < startTimes.length && startTimes[index] != 0L;
    }

    /** The ms left on timer index, 0 once it is due, and -1 when it is not running. */
    public final long getRemainingTime(int index) {
        if (!isTimerActive(index)) {
            return -1L;
        }
        return Math.max(startTimes[index] + durations[index] - getCurrentTime(), 0L);
    }

    public final void addListener(IndexListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IndexListener listener) {
        listeners.remove(listener);
    }

    /** Once per frame: ends the due timers and tells the listeners. */
    public final void update() {
        tick();
        long now = getCurrentTime();
        for (int i = 0; i < durations.length; i++) {
            if (startTimes[i] != 0L && startTimes[i] + durations[i] <= now) {
                startTimes[i] = 0L;
                durations[i] = 0L;
                // A copy, since a listener may remove itself.
                ArrayList<IndexListener> targets = new ArrayList<IndexListener>(listeners);
                for (int j = 0; j < targets.size(); j++) {
                    targets.get(j).setIndex(i);
                }
            }
        }
    }

    /** Key 0 holds the timer count, key 1 the latest time seen, then start and length pairs. */
    public final RecordStore save() {
        RecordStore store = new RecordStore();
        store.put(0, new Variant(durations.length));
        store.put(1, new Variant(latestTime));
        for (int i = 0; i < durations.length; i++) {
            store.put(2 + 2 * i, new Variant(startTimes[i]));
            store.put(3 + 2 * i, new Variant(durations[i]));
        }
        return store;
    }

    public final void load(RecordStore store) {
        latestTime = Math.max(latestTime, store.get(1).getLong(0L));
        int count = store.get(0).getInt(0);
        startTimes = new long[count];
        durations = new long[count];
        for (int i = 0; i < count; i++) {
            startTimes[i] = store.get(2 + 2 * i).getLong(0L);
            durations[i] = store.get(3 + 2 * i).getLong(0L);
        }
    }
}
