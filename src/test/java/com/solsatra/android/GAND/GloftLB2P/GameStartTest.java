package com.solsatra.android.GAND.GloftLB2P;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.screen.PlayScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;

import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	 * From the launcher through loading, the first-launch notice, the intro and the tutorial to the
	 * city. There the start command, as a person plays it: show gives City Hall's point; the player comes back six
	 * hours later and taps it, and the cash printed rises by the taxes; back opens the quit dialog,
	 * whose quit button (J6) saves the city and ends the game, and it says so.
	 */
	@Test
	public void launcherReachesTheCityAndTheStartCommandPlaysOnToQuit() throws Exception {
		GameHost.start();
		// The city's taps are the tutorial's until it ends (J3).
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		assertTrue(GameHost.describe(), StateManager.getInstance().currentState instanceof GameScreen);
		// A returning player's city has citizens, as a save holds them (the starting city has none).
		Resources2.setResourceAndNotify(1, 100);

		String shown = PlayGame.play("frames 30", "show");
		Matcher hall = Pattern.compile("Gauge id=\\d+ state=\\w+ \\((\\d+) (\\d+)\\)").matcher(shown);
		assertTrue(shown, hall.find());
		String played = PlayGame.play("later 6h", "tap " + hall.group(1) + " " + hall.group(2), "frames 200", "key back", "frames 10", "show");

		assertTrue(played, cash(played) > cash(shown));
		assertTrue(GameHost.describe(), ScreenManager.getInstance().entities.stream().anyMatch(s -> s instanceof PlayScreen));
		Matcher quit = Pattern.compile("PlayScreen#1 \\((\\d+) (\\d+)\\)").matcher(played);
		assertTrue(played, quit.find());
		File save = new File(GLLib.activity.getFilesDir(), "LBC#" + GLLib.getSaveKey());
		assertTrue(save.setLastModified(0));
		assertTrue(PlayGame.play("tap " + quit.group(1) + " " + quit.group(2)).contains("the game has ended"));
		assertTrue(save.lastModified() > 0);
		assertTrue(GLLib.exiting);
		// The sound engine gives back the audio focus that it took at the start.
		assertNotNull(shadowOf((AudioManager) GLLib.activity.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}

	/**
	 * A device of 512 MB is a low-memory one, whose building materials take textures 87 to 93, and not a
	 * high-end one, so those are not loaded: it reaches the city all the same.
	 */
	@Test
	public void lowMemoryDeviceReachesTheCity() throws Exception {
		GameHost.start();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 512L << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertTrue(GameHost.describe(), GameHost.toCity());
	}

	/** The last cash amount (resource 3) printed. */
	private static int cash(String printed) {
		Matcher cash = Pattern.compile("resources:.* 3=(\\d+)").matcher(printed);
		int amount = -1;
		while (cash.find()) {
			amount = Integer.parseInt(cash.group(1));
		}
		return amount;
	}
}
