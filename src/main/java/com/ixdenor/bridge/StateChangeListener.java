/*
 * Receives state changes for ScriptController, stores each one in its shared state, and on ON
 * calls onReady on every queued listener.
 */
package com.ixdenor.bridge;

import java.util.Iterator;

final class StateChangeListener implements StateCallback {
    StateChangeListener(ScriptController scriptController) {
    }

    @Override
    public final void onStateChanged(MoatState moatState) {
        // The state is stored before listeners run, so a listener calling getState sees ON.
        ScriptController.state = moatState;
        Iterator it = ScriptController.listeners.iterator();
        while (it.hasNext()) {
            ReadyListener readyListener = (ReadyListener) it.next();
            // Listeners stay queued after being notified, so every later change to ON notifies
            // them again.
            if (moatState == MoatState.ON) {
                readyListener.onReady();
            }
        }
    }
}
