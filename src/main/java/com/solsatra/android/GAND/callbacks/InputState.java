/*
 * Declares queries for whether an input is pressed, released or held.
 */
package com.solsatra.android.GAND.callbacks;

public interface InputState {
    boolean isPressed();
    boolean isReleased();
    boolean isHeld();
}
