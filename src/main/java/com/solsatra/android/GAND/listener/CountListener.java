/*
 * Single-method interface that receives an int count through setCount.
 */
package com.solsatra.android.GAND.listener;

public interface CountListener
{
    void setCount(int count);
}
