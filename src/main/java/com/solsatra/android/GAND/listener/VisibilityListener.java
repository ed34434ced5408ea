/*
 * Callback interface with three no-argument methods: onShow, onHide and onEnable.
 */
package com.solsatra.android.GAND.listener;

public interface VisibilityListener 
{
	void onShow();
	void onHide();
    void onEnable();
}
