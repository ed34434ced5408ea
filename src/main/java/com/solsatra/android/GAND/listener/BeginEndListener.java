/*
 * Callback interface with two no-argument methods, onBegin and onEnd.
 */
package com.solsatra.android.GAND.listener;

public interface BeginEndListener
{
    void onBegin();
    void onEnd();
}
