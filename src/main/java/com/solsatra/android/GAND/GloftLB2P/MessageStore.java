package com.solsatra.android.GAND.GloftLB2P;

import com.solsatra.android.wrapper.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored event packages, one file per type in the app's "tracking" folder: 0 events to send,
 * 1 events to send first, 2 events waiting to be batched. Events survive a restart until they are
 * sent. It is also the tracker's event queue: add puts an event in its package.
 */
final class MessageStore {
	private static MessageStore instance;
	private final Tracker tracker;

	private MessageStore(Tracker tracker) {
		this.tracker = tracker;
	}

	static synchronized MessageStore getInstance(Tracker tracker) {
		if (instance == null || instance.tracker != tracker) {
			instance = new MessageStore(tracker);
		}
		return instance;
	}

	private static File file(int type) {
		File dir = new File(AppContext.getContext().getFilesDir(), "tracking");
		dir.mkdirs();
		return new File(dir, "events_" + type + ".json");
	}

	synchronized boolean hasMessage(int type) {
		return file(type).exists();
	}

	/** null when there is no package of this type or it cannot be read. */
	synchronized Message2 load(int type) {
		File file = file(type);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return new Message2(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	synchronized void save(Message2 message, int type) {
		try {
			FileOutputStream out = new FileOutputStream(file(type));
			out.write(message.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	synchronized void delete(int type) {
		file(type).delete();
	}

	/**
	 * Appends the event to its package: the batch package when batch is set, else the package of
	 * its type. Missing token, times, game version and count are filled in.
	 */
	synchronized void add(QueuedEvent event, boolean batch) {
		int type = batch ? 2 : event.type;
		Message2 message = load(type);
		try {
			if (message == null) {
				message = new Message2(new JSONObject().put("events", new JSONArray()));
			}
			JSONObject json = event.json;
			if (!json.has("token")) {
				json.put("token", "" + tracker.getToken());
			}
			if (!json.has("ts")) {
				json.put("ts", Tracker.getTimestamp());
				json.put("ts_local", Tracker.getLocalTimestamp());
			}
			JSONObject data = json.optJSONObject("data");
			if (data == null) {
				data = new JSONObject();
				json.put("data", data);
			}
			if (!data.has("ver")) {
				data.put("ver", Tracker.getGameVersion());
			}
			if (!data.has("count")) {
				data.put("count", 1);
			}
			message.content.getJSONArray("events").put(json);
			save(message, type);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}
}
