package com.solsatra.igp.launch;

import com.solsatra.android.GAND.state.PauseScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.igp.IgpManager;

/**
 * Opens the "more games" page: the game switches to the state that hosts IgpManager, which
 * returns to the city when the player leaves it.
 */
public final class IgpLauncher {
	private IgpLauncher() {
	}

	public static boolean isRunning() {
		return IgpManager.isRunning();
	}

	/**
	 * language is the game's language index; the hosting state reads the current language on
	 * entry. fromPause is false when opened from the main menu.
	 */
	public static void launch(int language, boolean fromPause) {
		StateManager.getInstance().requestSwitch(PauseScreen.getInstance());
	}
}
