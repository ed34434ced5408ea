package com.solsatra.friends;

import com.solsatra.android.wrapper.AppContext;

final class UiStartTask implements Runnable {
	UiStartTask(UiLooperStarter outer) {}

	@Override
	public final void run() {
		GameHelper helper = GPlayManager.getHelper();
		// The helper is rebound to the current activity and its application context on every
		// start.
		helper.activity = AppContext.getActivity();
		helper.appContext = helper.activity.getApplicationContext();

		helper.logDebug("GameHelper: onStart");
		// The exception thrown here is logged rather than propagated out of run on the UI thread.
		try {
			assertConfigured("onStart");
		} catch (IllegalStateException e) {
			helper.logDebug(e.getMessage());
		}
	}

	// The helper is never set up, so this always throws.
	private final void assertConfigured(String operation) {
		String error = "GameHelper error: Operation attempted without setup: " + operation
				+ ". The setup() method must be called before attempting any other operation.";
		String errorString = "*** GameHelper ERROR: " + error;
		new StringBuilder("*** GameHelper ERROR: ").append(errorString);
		throw new IllegalStateException(error);
	}
}
