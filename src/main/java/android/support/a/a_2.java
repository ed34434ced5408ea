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
 * Helpers of the support library under the obfuscated name the code calls: query and path
 * building for service URLs, a small file store, JSON helpers, ids and a value checksum.
 */
public final class a_2 {
    private a_2() {
    }

    // ── URLs ──

    /** Adds key=value to a query ("" starts one); a null value leaves it unchanged. */
    public static String a(String query, String key, String value, boolean encode) {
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

    public static String a(String query, String key, int value) {
        return a(query, key, String.valueOf(value), false);
    }

    /** Appends a path segment: h("/data", "me") is "/data/me". */
    public static String h(String path, String segment) {
        return (path.endsWith("/") ? path : path + "/") + segment;
    }

    // ── Ids ──

    /** The install's anonymous id. */
    public static String h() {
        return AppContext.getUuid();
    }

    /** The device id. */
    public static String e() {
        return AppContext.getAndroidId();
    }

    /** A key derived from an id: the hex digest of it. */
    public static String l(String id) {
        try {
            GLLib.md5Reset();
            GLLib.md5Update(id, null);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return GLLib.md5Digest();
    }

    /** Checksum of a value, kept beside it to detect tampering. */
    public static long a(long value) {
        long h = value * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29) ^ 0x5DEECE66DL;
    }

    // ── File store (a name is a file under the app's files folder, or an absolute path) ──

    private static File file(String name) {
        return name.startsWith("/") ? new File(name) : new File(GLLib.context.getFilesDir(), name);
    }

    /** Saves the bytes under the name; failures are logged. */
    public static void b(String name, byte[] data) {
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
            a("a_2.b(): cannot write " + name, e);
        }
    }

    /** Saves the text under the name. */
    public static void g(String name, String text) {
        b(name, text.getBytes());
    }

    /** The bytes saved under the name, or null. */
    public static byte[] g(String name) {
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
            a("a_2.g(): cannot read " + name, e);
            return null;
        }
    }

    /** Deletes what is saved under the name. */
    public static void h(String name) throws javax.microedition.rms.RecordStoreException {
        File f = file(name);
        if (f.exists() && !f.delete()) {
            throw new javax.microedition.rms.RecordStoreException("cannot delete " + name);
        }
    }

    /** The stored friend count that batch profile updates keep. */
    public static int i() {
        return GLLib.getPreferences().getInt("profile_count", 0);
    }

    public static void b(int count) {
        GLLib.getPreferences().edit().putInt("profile_count", count).apply();
    }

    // ── JSON ──

    /** The JSON text in s: from its first '{' to its last '}'. */
    public static String j(String s) {
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        return start < 0 || end < start ? s.trim() : s.substring(start, end + 1);
    }

    /** The array under key as objects. */
    public static JSONObject[] b(JSONObject o, String key) throws JSONException {
        JSONArray arr = o.getJSONArray(key);
        JSONObject[] out = new JSONObject[arr.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.getJSONObject(i);
        }
        return out;
    }

    /** The array under key as strings. */
    public static String[] a(JSONObject o, String key) throws JSONException {
        JSONArray arr = o.getJSONArray(key);
        String[] out = new String[arr.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = arr.getString(i);
        }
        return out;
    }

    /** True when the value under key is a string. */
    public static boolean c(JSONObject o, String key) {
        return o.opt(key) instanceof String;
    }

    /** The boolean under key, false when it is not one. */
    public static boolean d(JSONObject o, String key) {
        return o.optBoolean(key, false);
    }

    /** Copies every entry of source into target. */
    public static void a(JSONObject target, JSONObject source) {
        JSONArray names = source.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.optString(i);
            try {
                target.put(k, source.get(k));
            } catch (JSONException e) {
                a("a_2.a(): cannot copy " + k, e);
            }
        }
    }

    /** Null-safe equality. */
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /** A "Name{key=value, ...}" text built by b(key, value). */
    public static ToString c(Object o) {
        return new ToString(o.getClass().getSimpleName());
    }

    public static final class ToString {
        private final StringBuilder text;
        private boolean first = true;

        ToString(String name) {
            text = new StringBuilder(name).append('{');
        }

        public ToString b(String key, Object value) {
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
    public static void a(String message, Exception e) {
        Log.e("support", message, e);
    }
}
