/*
 * Runs on a new thread started by GPlayManager.startUiThread, prepares a Looper and posts
 * UiStartTask to the UI thread.
 */
package com.solsatra.friends;

import android.os.Looper;

import com.solsatra.android.wrapper.AppContext;

final class UiLooperStarter implements Runnable {
	@Override
	public final void run() {
		Looper.prepare();
		AppContext.getActivity().runOnUiThread(new UiStartTask(this));
	}
}
