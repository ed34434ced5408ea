/*
 * Screen with two buttons, and both end by calling resume(). Child 2 clears the gameplay cache,
 * asks StateManager to switch to GameScreen, marks the profile handler pending and marks every
 * save dirty. Child 1 starts the state named "LBC".
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SaveManager;

public final class LeaderboardMenu extends GroupNode {
	public static LeaderboardMenu getInstance() {
		return (LeaderboardMenu) ScreenManager.getScreen(144);
	}

	public LeaderboardMenu(int id, short[][] data) {
		super(id, data);
	}

	@Override
	public final void onHit(int childId) {
		if (childId == 2)
		{
			com.solsatra.android.GAND.state.GameplayState.cleanupCache();
			com.solsatra.android.GAND.state.StateManager.getInstance().requestSwitch(com.solsatra.android.GAND.state.GameScreen.getInstance());

			OnlineManager.getProfileHandler().markPending(true);
			SaveManager.markAllDirty();

			resume();
		}
		else if (childId == 1)
		{
			com.solsatra.android.GAND.state.StateManager.getInstance();
			com.solsatra.android.GAND.state.GameState.startState("LBC", false);
			resume();
		}
	}
}
