/*
 * Declares callbacks for char-coded pointer actions and pointer moves at x, y coordinates.
 */
package com.solsatra.gllib.anim;

public interface PointerListener {
    void onAction(char action, float x, float y);

    void onMove(float x, float y);
}
