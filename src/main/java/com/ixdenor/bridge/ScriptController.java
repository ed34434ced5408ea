/*
 * Holds one process-wide MoatState, starting OFF, and a queue of ready listeners, both static so
 * every instance shares them. The first instance to win the race creates a single-thread executor
 * and submits one Task carrying a StateChangeListener, which later writes the state and notifies
 * the queued listeners.
 */
package com.ixdenor.bridge;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

final class ScriptController implements BridgeController {
    private static final AtomicReference<ExecutorService> executor;
    /**
     * Listeners are added here and never removed.
     */
    static final Queue<ReadyListener> listeners;
    /**
     * Volatile so getState on any thread sees the latest value StateChangeListener wrote.
     */
    static volatile MoatState state;

    static {
        MoatState moatState = MoatState.OFF;
        state = moatState;
        listeners = new ConcurrentLinkedQueue();
        executor = new AtomicReference();
    }

    @Override
    public final void addListener(ReadyListener readyListener) {
        listeners.add(readyListener);
    }

    @Override
    public final MoatState getState() {
        return state;
    }

    ScriptController() {
        if (executor.get() == null) {
            ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(new ThreadNamer(this));
            // Only the thread that installs its executor submits the task, so the task is
            // submitted once per process.
            if (executor.compareAndSet(null, newSingleThreadExecutor)) {
                executor.get().submit(new Task("GLFT", new StateChangeListener(this), (byte) 0));
            }
        }
    }
}
