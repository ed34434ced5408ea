/*
 * Single-method interface whose implementers provide a no-argument refresh operation.
 */
package com.solsatra.android.GAND.listener;

public interface Refreshable
{
    void refresh();
}
