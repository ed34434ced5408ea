package com.solsatra.android.GAND.callbacks;

/** Callback for index-based selection. */
public interface Selector {
    void select(int arg);
}
