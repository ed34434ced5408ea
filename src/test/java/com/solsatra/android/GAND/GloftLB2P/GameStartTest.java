package com.solsatra.android.GAND.GloftLB2P;

import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.screen.PlayScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopMenuScreen;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.LevelState;
import com.solsatra.android.GAND.state.StateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameRunner.class)
public class GameStartTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * From the launcher through loading (accepting the first-launch notice, button 13, as a player does)
	 * to the city; there the back key opens the quit dialog.
	 */
	@Test
	public void launcherReachesTheCityAndBackAsksToQuit() throws Exception {
		GameHost.start();
		for (int frame = 0; frame < 3000 && !(StateManager.getInstance().currentState instanceof GameScreen); frame++) {
			ShopMenuScreen notice = GameHost.open(ShopMenuScreen.class);
			if (notice != null && notice.running) {
				GameHost.tapButton(notice, 13);
			} else if (frame % 20 == 0 && StateManager.getInstance().currentState instanceof LevelState) {
				GameHost.tap(GameHost.WIDTH / 2, GameHost.HEIGHT / 2);
				System.err.println("DBG " + frame + " " + GameHost.describe().replace('\n', ' '));
			}
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);

		GameHost.frames(30);
		GameHost.key("back");

		assertTrue(GameHost.describe(), ScreenManager.getInstance().entities.stream().anyMatch(s -> s instanceof PlayScreen));
	}
}
