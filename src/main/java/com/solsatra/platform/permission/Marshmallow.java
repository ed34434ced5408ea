package com.solsatra.platform.permission;

/**
 * Runtime permissions (Android 6 and later). While a permission request's system dialog is open,
 * the game ignores the back key. The game asks for no runtime permission (the manifest's are
 * granted at install), so no request is ever pending.
 */
public final class Marshmallow {
	private Marshmallow() {
	}

	public static boolean isRequestPending() {
		return false;
	}
}
