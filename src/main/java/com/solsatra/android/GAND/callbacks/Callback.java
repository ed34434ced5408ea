package com.solsatra.android.GAND.callbacks;

/** Callback receiving a result object. */
public interface Callback {
    void onResult(Object arg);
}
