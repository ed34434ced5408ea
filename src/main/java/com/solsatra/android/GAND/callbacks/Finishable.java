package com.solsatra.android.GAND.callbacks;

/** Interface for objects with a completion state. */
public interface Finishable {
    boolean isFinished();
    void finish();
}
