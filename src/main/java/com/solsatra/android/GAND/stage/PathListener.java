/*
 * Declares a pair of callbacks, one for when a path begins and one for when it ends.
 */
package com.solsatra.android.GAND.stage;

public interface PathListener
{
    void onPathStart();
    void onPathEnd();
}
