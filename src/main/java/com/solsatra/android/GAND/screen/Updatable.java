/*
 * Declares a single no-argument update() method for implementing classes.
 */
package com.solsatra.android.GAND.screen;

public interface Updatable {
    void update();
}
