package com.solsatra.android.GAND.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.MenuScreen;
import com.solsatra.android.GAND.screen.SettingsScene;
import com.solsatra.notification.push.PushNotifier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J28: local reminders handed to the push SDK when the game goes to the background. */
@RunWith(GameRunner.class)
public class NotificationJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/** The push SDK's list of scheduled notifications (what a device would hold). */
	private static Object field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The reminders the push SDK holds, by name, with their delays in seconds from now. */
	@SuppressWarnings("unchecked")
	public static List<String> reminders() throws Exception {
		List<String> out = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for (Hashtable<String, String> n : (List<Hashtable<String, String>>) field(PushNotifier.class, "scheduled")) {
			out.add(n.get("infopush") + "@" + Math.round((Long.parseLong(n.get("due")) - now) / 1000.0));
		}
		return out;
	}

	/**
	 * The background schedules the inactivity reminders; back in the game they are withdrawn, and the
	 * next background schedules them again.
	 */
	@Test
	public void backgroundSchedulesTheInactivityRemindersAndReturningWithdrawsThem() throws Exception {
		GameHost.start();
		assertTrue(GameHost.toCity());
		GameHost.frames(10);

		GameHost.pause();
		assertEquals("[THREE_DAYS_NO_PLAY@259200, SEVEN_DAYS_NO_PLAY@604800, FOURTEEN_DAYS_NO_PLAY@1209600]", reminders().toString());

		GameHost.resume();
		GameHost.frames(2);
		assertEquals(0, reminders().size());

		GameHost.pause();
		assertEquals(3, reminders().size());
	}

	/** Options, notification settings, the daily toggle off: no inactivity reminder is scheduled. */
	@Test
	public void dailyRemindersSwitchedOffInTheSettingsAreNotScheduled() throws Exception {
		GameHost.start();
		// The HUD's options button is the player's once the first-launch tutorial has ended.
		assertTrue(GameHost.describe(), GameHost.playTutorial());
		GameHost.frames(10);
		GameHost.tapButton(MainMenu.getInstance(), 2);
		GameHost.frames(20);
		GameHost.tapButton(MenuScreen.getInstance(), 0);
		GameHost.frames(20);
		assertTrue(GameHost.describe(), SettingsScene.getInstance().running);
		GameHost.tapButton(SettingsScene.getInstance(), 11);

		GameHost.pause();

		assertEquals(0, reminders().size());
	}
}
