/*
 * Declares the update, draw, enter and exit hooks every screen state must provide, and gives
 * gesture begin and end handlers that do nothing unless overridden.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.listener.MessageListener;

public abstract class BaseScreenState implements MessageListener {
    public abstract void update(int dt);

    public abstract void draw();

    public abstract void onEnter();

    public abstract void onExit();

    public void onGestureBegin(RecordStore record) {
    }

    public void onGestureEnd(RecordStore record) {
    }
}
