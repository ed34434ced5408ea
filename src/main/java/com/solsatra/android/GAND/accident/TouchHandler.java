package com.solsatra.android.GAND.accident;

/**
 * Receives the touch events that InputManager dispatches, topmost listener first. The
 * coordinates passed are 0; handlers read the pointer through InputManager and PointerInput. Each
 * call returns true when the handler consumed the event.
 */
public interface TouchHandler {
    boolean onTouchDown(float x, float y);

    boolean onTouchMove(float x, float y);

    boolean onTouchUp(float x, float y);
}
