package com.solsatra.android.GAND.GloftLB2P;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.FrameLayout;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.standin.TrackingServerStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
	/**
	 * A tracked event is stored, posted by the sender with the device's details and removed from
	 * the store once the server has taken it.
	 */
	@Test
	public void trackedEventReachesTheServerAndLeavesTheStore() throws Exception {
		TrackingServerStandIn server = TrackingServerStandIn.start(0);
		Tracker tracker = null;
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AppContext.init(activity, new FrameLayout(activity));
			tracker = Tracker.start("1234:5678:1.0.0:android:google", "anonymous:abc", "device-1", server.getUrl());
			tracker.trackEvent(51909, new Object[] {"IGP24", "N/A", 238556, 216525});

			List<JSONObject> events = server.getReceivedEvents();
			for (int i = 0; i < 200 && events.isEmpty(); i++) {
				Thread.sleep(25);
				events = server.getReceivedEvents();
			}
			assertEquals(1, events.size());
			JSONObject event = events.get(0);
			assertEquals(51909, event.getInt("type"));
			assertEquals("IGP24", event.getJSONObject("data").getString("p1"));
			assertEquals("1.0.0", event.getJSONObject("data").getString("ver"));
			for (int i = 0; i < 200 && MessageStore.getInstance(tracker).hasMessage(0); i++) {
				Thread.sleep(25);
			}
			assertFalse(MessageStore.getInstance(tracker).hasMessage(0));
		} finally {
			if (tracker != null) {
				tracker.stop();
			}
			server.stop();
		}
	}
}
