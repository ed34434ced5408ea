package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.OptionsScreen2;
import com.solsatra.android.GAND.screen.PlayScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The device keys in the city (InputManager.handleBack and handleMenuKey). */
@RunWith(GameRunner.class)
public class InputKeysTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/**
	 * After the tutorial the menu key opens the options and closes them; the back key closes them too,
	 * and asks to quit only once no such screen is open.
	 */
	@Test
	public void menuAndBackCloseTheOptionsBeforeBackAsksToQuit() throws Exception {
		GameHost.start();
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		GameHost.frames(30);

		GameHost.key("menu");
		GameHost.frames(10);
		assertTrue(GameHost.describe(), GameHost.open(OptionsScreen2.class) != null);
		GameHost.key("menu");
		GameHost.frames(10);
		assertTrue(GameHost.describe(), GameHost.open(OptionsScreen2.class) == null);

		GameHost.tapButton(MainMenu.getInstance(), 2);
		assertTrue(GameHost.describe(), GameHost.open(OptionsScreen2.class) != null);
		GameHost.key("back");
		GameHost.frames(10);
		assertTrue(GameHost.describe(), GameHost.open(OptionsScreen2.class) == null);
		assertFalse(GameHost.describe(), PlayScreen.getInstance().running);

		GameHost.key("back");
		assertTrue(GameHost.describe(), GameHost.open(PlayScreen.class) != null);
	}
}
