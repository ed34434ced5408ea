package com.solsatra.android.GAND.GloftLB2P;

import static org.junit.Assert.assertTrue;

import java.io.File;

import com.solsatra.android.GAND.screen.PlayScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;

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
	 * From the launcher through loading, the first-launch notice and the intro to the city; there
	 * the back key opens the quit dialog, and J6: its quit button saves the city and ends the game.
	 */
	@Test
	public void launcherReachesTheCityAndBackAsksToQuit() throws Exception {
		GameHost.start();
		GameHost.toCity();
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);

		GameHost.frames(30);
		GameHost.key("back");

		assertTrue(GameHost.describe(), ScreenManager.getInstance().entities.stream().anyMatch(s -> s instanceof PlayScreen));

		File save = new File(GLLib.activity.getFilesDir(), "LBC#" + GLLib.getSaveKey());
		assertTrue(save.setLastModified(0));
		GameHost.frames(10);
		GameHost.tapButton(GameHost.open(PlayScreen.class), 1);
		assertTrue(save.lastModified() > 0);
		assertTrue(GLLib.exiting);
		assertTrue(GLLib.activity.isFinishing());
	}
}
