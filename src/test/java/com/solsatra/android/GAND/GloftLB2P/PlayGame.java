package com.solsatra.android.GAND.GloftLB2P;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see the README): runs the game from its launcher and plays the commands given in
 * -Dplay.commands="a; b; ..." or in the file -Dplay.file=PATH, one a line:
 *   frames N | tap X Y | drag X1 Y1 X2 Y2 | key back|menu|up|down|CODE | show | quit
 * Coordinates are in surface pixels of the 1280x720 surface. After each command it prints what changed:
 * the running state, the open screens and the player's resources; show also lists the visible buttons
 * of the open screens with the points to tap them at.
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
		GameHost.start();
		String shown = "";
		try {
			for (String line : commands) {
				String[] w = line.trim().split("\\s+");
				if (w[0].isEmpty() || w[0].startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				if (w[0].equals("quit")) {
					break;
				} else if (w[0].equals("frames")) {
					GameHost.frames(Integer.parseInt(w[1]));
				} else if (w[0].equals("tap")) {
					GameHost.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				} else if (w[0].equals("drag")) {
					GameHost.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
				} else if (w[0].equals("key")) {
					GameHost.key(w[1]);
				} else if (!w[0].equals("show")) {
					System.out.println("unknown command: " + w[0]);
				}
				String now = GameHost.describe();
				if (!now.equals(shown) || w[0].equals("show")) {
					System.out.println(now);
					shown = now;
				}
				if (w[0].equals("show")) {
					System.out.println(GameHost.buttons());
				}
			}
		} finally {
			GameHost.stop();
		}
	}
}
