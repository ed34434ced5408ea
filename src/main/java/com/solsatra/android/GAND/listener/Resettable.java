/*
 * Single-method interface whose implementers provide a no-argument reset operation.
 */
package com.solsatra.android.GAND.listener;

public interface Resettable
{
    void reset();
}
