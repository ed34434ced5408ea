package com.solsatra.android.GAND.accident;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.solsatra.android.GAND.GloftLB2P.GameHost;
import com.solsatra.android.GAND.GloftLB2P.GameRunner;
import com.solsatra.android.GAND.screen.ToastScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The online jobs from the game's start (J33 to J37). */
@RunWith(GameRunner.class)
public class OnlineJobsTest {

	@After
	public void stop() {
		GameHost.stop();
	}

	/** The device's network is up (Robolectric's has no internet capability). */
	static void online() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
	}

	/** J37: when the services no longer serve this version, the start shows the blocking update notice. */
	@Test
	public void refusedVersionShowsTheUpdateNotice() throws Exception {
		online();
		GameHost.start();
		GameHost.services().setAppStatus("upgrade_required");
		for (int frame = 0; frame < 3000 && !ToastScreen.getInstance().running; frame++) {
			GameHost.frames(1);
		}
		assertTrue(GameHost.describe(), ToastScreen.getInstance().running);
	}
}
