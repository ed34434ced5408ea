package com.solsatra.android.GAND.GloftLB2P;

import android.util.Log;

import com.solsatra.android.wrapper.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * The telemetry library's log (Android's log, tag "Tracking") and its small helpers.
 */
final class Logger {
	private static final String TAG = "Tracking";
	private static final Pattern UUID_FORMAT = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	private Logger() {
	}

	static void info(String message) {
		Log.i(TAG, message);
	}

	static void warn(String message) {
		Log.w(TAG, message);
	}

	/** level 1 is the ordinary debug level. */
	static void debug(String message, int level) {
		if (level <= 1) {
			Log.d(TAG, message);
		}
	}

	static void logException(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	/** A lower-case 8-4-4-4-12 hexadecimal UUID. */
	static boolean isUuidValid(String uuid) {
		return uuid != null && UUID_FORMAT.matcher(uuid).matches();
	}

	/** A copy of array without the element at index. */
	static JSONArray removeAt(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/** Keeps text in the app's "tracking" folder, under name. */
	static void writeFile(String name, String text) {
		try {
			File dir = new File(AppContext.getContext().getFilesDir(), "tracking");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e) {
			logException(e);
		}
	}
}
