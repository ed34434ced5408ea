/*
 * Runs one JSON POST on a new thread and publishes the outcome in volatile fields that
 * ServerConfigSender.update polls. The body is read from the error stream for status 400 and up,
 * else from the input stream.
 */
package com.solsatra.android.GAND.GloftLB2P;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one package on its own thread. When finished is set, success tells whether the server
 * took it (HTTP 200) and response holds its answer; a failed post without an answer from the
 * server leaves response null.
 */
final class HttpPoster {
	private final ServerConfigSender sender;
	/**
	 * send writes finished last, so a reader that sees it true also sees that post's success and
	 * response.
	 */
	volatile boolean finished;
	volatile boolean success;
	volatile String response;

	HttpPoster(ServerConfigSender sender) {
		this.sender = sender;
	}

	void post(final String url, final String payload) {
		// success and response are not cleared here, so they keep the previous post's values until
		// finished turns true.
		finished = false;
		new Thread(new Runnable() {
			public void run() {
				send(url, payload);
			}
		}, "TrackingPost").start();
	}

	private void send(String url, String payload) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(payload.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = "";
			if (in != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int count;
				try {
					while ((count = in.read(chunk)) != -1) {
						buffer.write(chunk, 0, count);
					}
				} finally {
					in.close();
				}
				body = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
			}
			success = status == 200;
			// A failed status with an empty body reports the code as text: 404 with no body gives
			// "404". A 200 keeps its body even when empty.
			response = success || body.length() > 0 ? body : String.valueOf(status);
		} catch (Exception e) {
			// Any exception, a timeout included, leaves success false and response null.
			Logger.warn("[Network]: post failed: " + e.getMessage());
			success = false;
			response = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		finished = true;
	}
}
