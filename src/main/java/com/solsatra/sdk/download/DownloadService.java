package com.solsatra.sdk.download;

import com.solsatra.gllib.GLLib;

/**
 * The system text box that GLLib.openTextInput opens: screens poll the typed text while it runs,
 * and close it when they reset or the game pauses.
 */
public final class DownloadService {
	private DownloadService() {
	}

	public static boolean isRunning() {
		return GLLib.isTextInputActive();
	}

	public static void cancelDownload() {
		GLLib.closeTextInput();
	}

	public static void stop() {
		cancelDownload();
	}
}
