package com.solsatra.igp.launch;

import com.solsatra.android.GAND.state.PauseScreen;
import com.solsatra.android.GAND.state.StateManager;

/**
 * Opens the "more games" page: the game switches to the state that hosts IgpManager, which
 * returns to the city when the player leaves it.
 */
public final class IgpLauncher {
	private IgpLauncher() {
	}

	/**
	 * Whether a launched page runs apart from the game's frames, which the game waits out (the quit
	 * dialog's button 6 suspends it first, GameEventBridge.updateFrame): none here, as the page runs
	 * in the game's own state, on its frames.
	 */
	public static boolean isRunning() {
		return false;
	}

	/**
	 * language is the game's language index; the hosting state reads the current language on
	 * entry. fromPause is false when opened from the main menu.
	 */
	public static void launch(int language, boolean fromPause) {
		StateManager.getInstance().requestSwitch(PauseScreen.getInstance());
	}
}
