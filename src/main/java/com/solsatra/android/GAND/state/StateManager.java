/*
 * Singleton that owns the active GameState and performs switches between states. requestSwitch and
 * startLoading only record the target. tick runs the current state's load step or update and draws
 * it. If a switch is pending, it then calls onExit, swaps states, turns loading on when requested,
 * and calls onEnter on the new state within the same tick. A loading state keeps receiving
 * runLoadStep calls until it calls onLoadFinished.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.screen.PopupWidget;
import com.solsatra.gllib.GLLib;

public final class StateManager {
    private static StateManager instance = null;

    private GameState nextState;

    private boolean switchPending;

    private boolean loadPending;

    public GameState currentState;

    public GameState previousState;

    public long stateTime;

    public boolean isLoading;

    private boolean enterPending;

    private static long loadStartTime;

    public GameState[] stateHistory;

    public int historyCount;

    public static StateManager getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * historyCount is incremented before writing, so entries fill slots 1 to 9. Once the count is
     * 9, each push shifts slots 1 to 9 down by one, dropping the oldest, and writes into slot 9.
     * The array therefore needs at least 10 slots.
     */
    private void pushHistory(GameState st) {
        int hArrayLimit = 9;
        if (historyCount < hArrayLimit) {
            ++historyCount;
        } else {
            for (int i = 0; i < hArrayLimit; ++i) {
                stateHistory[i] = stateHistory[i + 1];
            }
        }
        stateHistory[historyCount] = st;
    }

    private static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
    }

    /**
     * Logs the time since startLoading and ends loading, so later ticks call update instead of
     * runLoadStep. A popup that is running is resumed.
     */
    final void onLoadFinished() {
        GLLib.log(
            "Loading time: " + (System.currentTimeMillis() - loadStartTime),
            "Loading",
            3
        );
        isLoading = false;
        if (PopupWidget.getInstance().running) {
            PopupWidget.getInstance().resume();
        }
        com.solsatra.android.GAND.analytics.StatsReporter.setGameStarted(true);
    }

    public final void tick(int elapsed) {
        stateTime += elapsed;
        if (isLoading) {
            currentState.runLoadStep();
        } else {
            currentState.update(elapsed);
        }
        currentState.onTick();
        // The switch is handled after onTick, so the outgoing state draws one last frame before
        // onExit.
        if (switchPending) {
            GLLib.debugLog("ST: Exiting state " + currentState);
            currentState.onExit();
            switchPending = false;
            previousState = currentState;
            currentState = nextState;
            nextState = null;
            // A queued load makes the new state start in loading mode. Its onEnter still runs this
            // tick, before any load step.
            if (loadPending) {
                isLoading = true;
                loadPending = false;
            }
            enterPending = true;
            GLLib.debugLog("Exited state OK");
        }
        if (enterPending) {
            GLLib.debugLog("ST: Entering state " + currentState);
            enterPending = false;
            stateTime = 0;
            GLLib.debugLog("Calling state " + currentState + " OnEnter()");
            currentState.onEnter();
            GLLib.debugLog("Called state " + currentState + " OnEnter() OK!");
            // Records the state that was just left, not the one being entered.
            pushHistory(previousState);
        }
    }

    public final void requestSwitch(GameState st) {
        GLLib.debugLog("ST: Requested switch go state " + st);
        GLLib.resetKeys();
        nextState = st;
        switchPending = true;
    }

    public final void startLoading(GameState st) {
        requestSwitch(st);
        loadPending = true;
        // resetLoad and prepareLoad run immediately on the target state, before the old state
        // exits on the next tick.
        st.resetLoad();
        st.prepareLoad();
        StateManager.loadStartTime = System.currentTimeMillis();
        GLLib.log("Start loading", "Loading", 3);
    }
}
