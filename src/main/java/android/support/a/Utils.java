package android.support.a;

import android.util.Log;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the support library: query and path building for service URLs, a small file
 * store, JSON helpers, ids and a value checksum.
 */
public final class Utils {
    private Utils() {
    }

    // ── URLs ──

    /** Adds key=value to a query ("" starts one); a null value leaves it unchanged. */
    public static String addQueryParam(String query, String key, String value, boolean encode) {
        if (value == null) {
            return query;
        }
        String v = value;
        if (encode) {
            try {
                v = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                v = value;
            }
        }
        return (query.length() == 0 ? "" : query + "&") + key + "=" + v;
    }

    public static String addQueryParam(String query, String key, int value) {
        return addQueryParam(query, key, String.valueOf(value), false);
    }

    /** Appends a path segment: appendPath("/data", "me") is "/data/me". */
    public static String appendPath(String path, String segment) {
        return (path.endsWith("/") ? path : path + "/") + segment;
    }

    // ── Ids ──

    /** The install's anonymous id. */
    public static String getUuid() {
        return AppContext.getUuid();
    }

    /** The device id. */
    public static String getAndroidId() {
        return AppContext.getAndroidId();
    }

    /** A key derived from an id: the hex digest of it. */
    public static String md5Hex(String id) {
        try {
            GLLib.md5Reset();
            GLLib.md5Update(id, null);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return GLLib.md5Digest();
    }

    /** Checksum of a value, kept beside it to detect tampering. */
    public static long checksum(long value) {
        long h = value * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29) ^ 0x5DEECE66DL;
    }

    // ── File store (a name is a file under the app's files folder, or an absolute path) ──

    private static File file(String name) {
        return name.startsWith("/") ? new File(name) : new File(GLLib.context.getFilesDir(), name);
    }

    /** Saves the bytes under the name; failures are logged. */
    public static void writeFile(String name, byte[] data) {
        try {
            File f = file(name);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logError("Utils.writeFile(): cannot write " + name, e);
        }
    }

    /** Saves the text under the name. */
    public static void writeText(String name, String text) {
        writeFile(name, text.getBytes());
    }

    /** The bytes saved under the name, or null. */
    public static byte[] readFile(String name) {
        File f = file(name);
        if (!f.exists()) {
            return null;
        }
        try {
            byte[] data = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
            } finally {
                in.close();
            }
            return data;
        } catch (IOException e) {
            logError("Utils.readFile(): cannot read " + name, e);
            return null;
        }
    }

    /** Deletes what is saved under the name. */
    public static void deleteFile(String name) throws javax.microedition.rms.RecordStoreException {
        File f = file(name);
        if (f.exists() && !f.delete()) {
            throw new javax.microedition.rms.RecordStoreException("cannot delete " + name);
        }
    }

    /** The stored friend count that batch profile updates keep. */
    public static int getProfileCount() {
        return GLLib.getPreferences().getInt("profile_count", 0);
    }

    public static void setProfileCount(int count) {
        GLLib.getPreferences().edit().putInt("profile_count", count).apply();
    }

    // ── JSON ──

    /** The JSON text in s: from its first '{' to its last '}'. */
    public static String stripToJson(String s) {
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        return start < 0 || end < start ? s.trim() : s.substring(start, end + 1);
    }

    /** The array under key as objects. */
    public static JSONObject[] getObjectArray(JSONObject o, String key) throws JSONException {
        JSONArray arr = o.getJSONArray(key);
        JSONObject[] out = new JSONObject[arr.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.getJSONObject(i);
        }
        return out;
    }

    /** The array under key as strings. */
    public static String[] getStringArray(JSONObject o, String key) throws JSONException {
        JSONArray arr = o.getJSONArray(key);
        String[] out = new String[arr.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.getString(i);
        }
        return out;
    }

    /** True when the value under key is a string. */
    public static boolean isString(JSONObject o, String key) {
        return o.opt(key) instanceof String;
    }

    /** The boolean under key, false when it is not one. */
    public static boolean optBoolean(JSONObject o, String key) {
        return o.optBoolean(key, false);
    }

    /** Copies every entry of source into target. */
    public static void putAll(JSONObject target, JSONObject source) {
        JSONArray names = source.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.optString(i);
            try {
                target.put(k, source.get(k));
            } catch (JSONException e) {
                logError("Utils.putAll(): cannot copy " + k, e);
            }
        }
    }

    /** Null-safe equality. */
    public static boolean equal(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /** A "Name{key=value, ...}" text built by add(key, value). */
    public static ToString toStringHelper(Object o) {
        return new ToString(o.getClass().getSimpleName());
    }

    public static final class ToString {
        private final StringBuilder text;
        private boolean first = true;

        ToString(String name) {
            text = new StringBuilder(name).append('{');
        }

        public ToString add(String key, Object value) {
            text.append(first ? "" : ", ").append(key).append('=').append(value);
            first = false;
            return this;
        }

        @Override
        public String toString() {
            return text.toString() + '}';
        }
    }

    /** Logs an error with its exception. */
    public static void logError(String message, Exception e) {
        Log.e("support", message, e);
    }
}
