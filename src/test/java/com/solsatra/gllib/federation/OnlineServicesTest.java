package com.solsatra.gllib.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.seshat.GetDataRequest;
import com.solsatra.gllib.endpoint.seshat.PutDataRequest;
import com.solsatra.gllib.endpoint.eve.EveInitEndpoint;
import com.solsatra.gllib.stream.CloudStorage;
import com.solsatra.gllib.timer.TimerManager;
import com.solsatra.standin.ServicesStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
	/** The same port for every test: the client keeps located service addresses for a while. */
	private static int port;
	private ServicesStandIn server;

	@Before
	public void setUp() throws Exception {
		// The first test starts on port 0 from the static field's default; each later test asks
		// for the port the first one got.
		this.server = ServicesStandIn.start(port);
		port = this.server.getPort();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity, null);
		GLLib.context = activity.getApplicationContext();
		// Only the eve URL is cleared afterwards; the other properties are set to the same values
		// before every test.
		System.setProperty("GAME-EVE-URL", this.server.getEveUrl());
		System.setProperty("GAME-PRODUCT-ID", "1");
		System.setProperty("GAME-GGI", "2");
		System.setProperty("MIDlet-Version", "1.0.0");
		System.setProperty("GAME-PLATFORM", "android");
	}

	@After
	public void stopServer() {
		this.server.stop();
		System.clearProperty("GAME-EVE-URL");
	}

	/** Runs the frames the game would run, until the request has its answer. */
	private static ResponseHolder await(ServiceClient client, RequestBase request) throws InterruptedException {
		// 6000 passes of 16 ms give 96 seconds of game time, with a 5 ms real sleep so the
		// server's threads can answer.
		for (int frame = 0; frame < 6000 && !request.hasResponse(); frame++) {
			TimerManager.update(16);
			((RequestQueueImpl) client.queue).select(16);
			Thread.sleep(5);
		}
		// On timeout the failure names the request that got no answer.
		assertTrue("no answer for " + request, request.hasResponse());
		return request.getResponse();
	}

	/** Service discovery, then a city uploaded to cloud storage, which signs in first. */
	private static ServiceClient signedInWithCity() throws InterruptedException {
		ServiceClient client = new ServiceClient();
		client.sessionData = new ServiceConfigLoader(client);
		RequestBase discovery = client.enqueue(new EveInitEndpoint("mdc"), "tag", new ServiceDiscoveryCallback(client.sessionData, null));
		// Discovery alone must already leave the client holding a token.
		assertFalse(await(client, discovery).isFailed());
		assertTrue(client.hasToken());

		// Storage needs a scoped token: the request locates janus and seshat and signs in first.
		PutDataRequest put = new PutDataRequest("playerCurrentCity", "{\"city\":7}");
		// A 200 here also shows the scoped sign-in succeeded, since storage is located and signed
		// into before the put is sent.
		assertEquals(200, await(client, client.getStorageService().request(put, "upload_city", null)).response.statusCode);
		assertNotNull(client.getAccessToken());
		return client;
	}

	@Test
	public void discoverySignInThenCloudSaveRoundTrip() throws Exception {
		ServiceClient client = signedInWithCity();
		ResponseHolder read = await(client, client.getStorageService().request(new GetDataRequest("playerCurrentCity"), "get", null));
		assertFalse(read.isFailed());
		assertEquals("{\"city\":7}", read.getBody());
	}

	@Test
	public void rejectedTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
		ServiceClient client = signedInWithCity();
		// A token the server rejects; a 200 and the stored body afterwards show the client
		// refreshed it and sent the read again.
		client.getAuthService().accessToken = "expired";
		ResponseHolder read = await(client, client.getStorageService().request(new GetDataRequest("playerCurrentCity"), "get", null));
		assertEquals(200, read.response.statusCode);
		assertEquals("{\"city\":7}", read.getBody());
	}

	/** Runs frames until the cloud storage command finishes; returns its code. */
	private static int awaitCloud(ServiceClient client) throws InterruptedException {
		// Returns the first nonzero completion code, or 0 after 6000 frames, so a timeout shows as
		// a failed equality check. In these tests an upload finishes with 1, a latest-save request
		// with 3 and the fallback with 2.
		for (int frame = 0; frame < 6000; frame++) {
			TimerManager.update(16);
			((RequestQueueImpl) client.queue).select(16);
			int completed = CloudStorage.getCompletedRequest();
			if (completed != 0) {
				return completed;
			}
			Thread.sleep(5);
		}
		return 0;
	}

	@Test
	public void cloudBackupKeepsOnlyTheNewestSaves() throws Exception {
		ServiceClient client = signedInWithCity();
		CloudStorage.setAccount(client);
		CloudStorage.setCredential(client.clientTag.toString());
		// Two uploads, bytes {1,1} and then {2,2}, so the newest save can be told apart by its
		// first byte.
		for (byte save = 1; save <= 2; save++) {
			CloudStorage.beginUpload("LBC_TT");
			CloudStorage.setData(new byte[] { save, save }, 2);
			CloudStorage.upload("auto_size_2bytes", true, (byte) 1);
			assertEquals(1, awaitCloud(client));
			assertEquals(0, CloudStorage.getResponseCode());
		}

		CloudStorage.requestLatest("LBC_CD");
		assertEquals(3, awaitCloud(client));
		assertEquals(0, CloudStorage.openData("LBC_CD"));
		// A first byte of 2 shows the latest request returned the second upload.
		assertEquals(2, CloudStorage.getData()[0]);

		// Keeping one save, the first upload was dropped from the list.
		assertTrue(CloudStorage.tryFallback());
		assertEquals(2, awaitCloud(client));
		// One file left in the list.
		assertEquals(1, CloudStorage.getFileList().size());
	}
}
