/*
 * Callback interface with three no-argument methods: onOpen, onClose and onReset.
 */
package com.solsatra.android.GAND.listener;

public interface LifecycleListener 
{
	void onOpen();
	void onClose();
	void onReset();
}
