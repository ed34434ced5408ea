/*
 * Callback interface with two no-argument methods, onEnter3 and onExit2.
 */
package com.solsatra.android.GAND.listener;

public interface EnterExitListener
{
    void onEnter3();

    void onExit2();
}
