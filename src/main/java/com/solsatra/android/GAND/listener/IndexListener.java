/*
 * Single-method interface that receives an int index through setIndex.
 */
package com.solsatra.android.GAND.listener;

public interface IndexListener
{
    void setIndex(int idx);
}
