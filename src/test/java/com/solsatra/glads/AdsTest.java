package com.solsatra.glads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.standin.AdServerStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * A rewarded video asked for a location comes from the ad server, plays to its end, closes,
	 * and its reward is handed to the game's command queue.
	 */
	@Test
	public void finishedRewardedVideoHandsItsRewardToTheGame() throws Exception {
		// The server is stopped in the finally block, so a failed assertion does not leave it
		// running for later tests.
		AdServerStandIn server = AdServerStandIn.start(0);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			FrameLayout container = new FrameLayout(activity);
			activity.setContentView(container);
			AppContext.init(activity, container);
			AdManager.init(container, server.getUrl());
			// The size taken before any ad lets the test check only what the ad adds to the queue.
			List<?> commands = gameCommands();
			int queued = commands.size();

			AdManager.preloadFullscreen("incentivized_video");
			// Polls up to 2000 times with 25 ms sleeps, about 50 seconds, idling the main looper
			// on each pass so callbacks posted by the load get to run.
			for (int i = 0; i < 2000 && AdManager.fullScreenAdState != 1; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, AdManager.fullScreenAdState);
			assertEquals("incentivized_video", server.getRequestedLocations().get(0));
			// Loading alone must not queue a reward.
			assertEquals(queued, commands.size());

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdServerStandIn.VIDEO_SECONDS));
			assertEquals(2, AdManager.fullScreenAdState);
			assertEquals(queued + 1, commands.size());
			Object reward = commands.get(queued);
			// The reward is the command just past the earlier count, and its public type field is
			// read by reflection.
			assertEquals(1, reward.getClass().getField("type").getInt(reward));
		} finally {
			server.stop();
		}
	}

	/**
	 * A banner asked for a location comes from the ad server and is shown in the game's view; hiding
	 * the ads takes it away again.
	 */
	@Test
	public void bannerFromTheServerIsShownAndHidden() throws Exception {
		AdServerStandIn server = AdServerStandIn.start(0);
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			FrameLayout container = new FrameLayout(activity);
			activity.setContentView(container);
			AppContext.init(activity, container);
			AdManager.init(container, server.getUrl());

			AdManager.startBanner("main_menu", 7);
			// Same polling as the video test, ending once the banner's view has been added to the
			// container.
			for (int i = 0; i < 2000 && container.getChildCount() == 0; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("main_menu", server.getRequestedLocations().get(0));
			assertTrue(container.getChildAt(0) instanceof WebView);

			// Hiding the ads must both remove the WebView and leave the banner in state 2.
			AdManager.reinitAds();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, container.getChildCount());
			assertEquals(2, AdManager.bannerState);
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns the private static list itself rather than a copy, so size checks made later see
	 * commands added after this call.
	 */
	private static List<?> gameCommands() throws Exception {
		Field field = GameEventBridge.class.getDeclaredField("pendingCommands");
		field.setAccessible(true);
		return (List<?>) field.get(null);
	}
}
