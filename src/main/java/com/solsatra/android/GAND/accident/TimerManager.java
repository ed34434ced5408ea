package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Timers by index that run on the game clock, so they go on while the game is closed. When one
 * ends, update tells every listener its index through setIndex. Saved with the game (file 0).
 */
public final class TimerManager extends GameClock {
    private static TimerManager instance;

    /** End time of each running timer, by index. */
    private final HashMap<Integer, Long> endTimes = new HashMap<Integer, Long>();
    private final ArrayList<IndexListener> listeners = new ArrayList<IndexListener>();

    public static TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /** Starts (or restarts) timer index to end duration ms from now. */
    public final void startTimer(int index, long duration) {
        endTimes.put(index, getCurrentTime() + duration);
    }

    public final boolean isTimerActive(int index) {
        return endTimes.containsKey(index);
    }

    /** The ms left on timer index, 0 once it is due, and -1 when it is not running. */
    public final long getRemainingTime(int index) {
        Long end = endTimes.get(index);
        if (end == null) {
            return -1L;
        }
        return Math.max(end.longValue() - getCurrentTime(), 0L);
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
        ArrayList<Integer> ended = null;
        for (Iterator<Map.Entry<Integer, Long>> it = endTimes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Long> entry = it.next();
            if (entry.getValue().longValue() <= now) {
                if (ended == null) {
                    ended = new ArrayList<Integer>();
                }
                ended.add(entry.getKey());
                it.remove();
            }
        }
        if (ended != null) {
            // A copy, since a listener may remove itself or start another timer.
            ArrayList<IndexListener> targets = new ArrayList<IndexListener>(listeners);
            for (int i = 0; i < ended.size(); i++) {
                for (int j = 0; j < targets.size(); j++) {
                    targets.get(j).setIndex(ended.get(i).intValue());
                }
            }
        }
    }

    /** Key 0 holds the timer count, key 1 the latest time seen, then index and end time pairs. */
    public final RecordStore save() {
        RecordStore store = new RecordStore();
        store.put(0, new Variant(endTimes.size()));
        store.put(1, new Variant(latestTime));
        int key = 2;
        for (Map.Entry<Integer, Long> entry : endTimes.entrySet()) {
            store.put(key++, new Variant(entry.getKey().intValue()));
            store.put(key++, new Variant(entry.getValue().longValue()));
        }
        return store;
    }

    public final void load(RecordStore store) {
        endTimes.clear();
        latestTime = Math.max(latestTime, store.get(1).getLong(0L));
        int count = store.get(0).getInt(0);
        for (int i = 0; i < count; i++) {
            endTimes.put(store.get(2 + 2 * i).getInt(0), store.get(3 + 2 * i).getLong(0L));
        }
    }
}
