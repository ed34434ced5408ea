package com.solsatra.android.GAND.GloftLB2P;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solsatra.android.GAND.accident.GameClock;
import com.solsatra.android.GAND.screen.PlaceJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see the README): runs the game from its launcher and plays the commands given in
 * -Dplay.commands="a; b; ..." or in the file -Dplay.file=PATH, one a line:
 *   frames N | tap X Y | hold X Y MS | drag X1 Y1 X2 Y2 | key back|menu|up|down|CODE | later T (30m, 6h, 2d) | show | quit
 * Coordinates are in surface pixels of the 1280x720 surface. The device is online. With -Dplay.files=DIR the app's
 * files (its data dir: the save, the record store, the preferences) are kept in DIR over runs, on one device whose
 * clock goes on from where the last run's ended; -Dplay.later=T starts the run T later on the game's clock.
 * After each command it prints what changed: the running state, the open screens, the player's resources and,
 * once quit, that the game has ended; show also lists the visible buttons of the open screens and the city's
 * objects that a tap reaches, with the points to tap them at.
 */
@RunWith(GameRunner.class)
public class PlayGame {

	@Test
	public void play() throws Exception {
		List<String> commands = new ArrayList<String>();
		String file = System.getProperty("play.file");
		if (file != null) {
			commands.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
		}
		String inline = System.getProperty("play.commands");
		if (inline != null) {
			commands.addAll(Arrays.asList(inline.split(";")));
		}
		// The app's files, as a device keeps them between launches: copied in before the start and out
		// after the end, with the device's clock (see PlaceJobsTest.copy); the save's name comes from the device's id,
		// so the device is the same each run.
		String files = System.getProperty("play.files");
		Path data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
		if (files != null) {
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0f1c2b3d4e6f");
			if (Files.isDirectory(Paths.get(files))) {
				PlaceJobsTest.copy(Paths.get(files), data);
			}
		}
		String later = System.getProperty("play.later");
		if (later != null) {
			GameClock.advanceTime(duration(later));
		}
		GameHost.online();
		GameHost.start();
		try {
			play(commands.toArray(new String[0]));
		} finally {
			GameHost.stop();
			if (files != null) {
				PlaceJobsTest.copy(data, Paths.get(files));
			}
		}
	}

	/** A time such as 30m, 6h or 2d, in milliseconds. */
	private static long duration(String time) {
		return Long.parseLong(time.substring(0, time.length() - 1))
				* (time.endsWith("d") ? 86400000L : time.endsWith("h") ? 3600000L : time.endsWith("m") ? 60000L : 1000L);
	}

	private static String shown = "";

	/** Plays the commands on the started game, printing what it shows; returns what it printed. */
	public static String play(String... commands) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String line : commands) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			print(out, "> " + line.trim());
			if (w[0].equals("quit")) {
				break;
			} else if (w[0].equals("frames")) {
				GameHost.frames(Integer.parseInt(w[1]));
			} else if (w[0].equals("tap")) {
				GameHost.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("hold")) {
				GameHost.hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			} else if (w[0].equals("drag")) {
				GameHost.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			} else if (w[0].equals("key")) {
				GameHost.key(w[1]);
			} else if (w[0].equals("later")) {
				// The player leaves, the clock moves on as the game reads it (the device's time plus the
				// offset that its debug menu moves; the host can't set the JVM's clock), the player comes back.
				GameHost.pause();
				GameClock.advanceTime(duration(w[1]));
				GameHost.resume();
				GameHost.frames(1);
			} else if (!w[0].equals("show")) {
				print(out, "unknown command: " + w[0]);
			}
			String now = GameHost.describe();
			if (!now.equals(shown) || w[0].equals("show")) {
				print(out, now);
				shown = now;
			}
			if (w[0].equals("show")) {
				print(out, GameHost.buttons());
				print(out, GameHost.cityObjects());
			}
		}
		return out.toString();
	}

	private static void print(StringBuilder out, String text) {
		System.out.println(text);
		out.append(text).append('\n');
	}
}
