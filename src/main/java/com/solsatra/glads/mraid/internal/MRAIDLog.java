package com.solsatra.glads.mraid.internal;

/**
 * Logging facade with v, d, i, w and e levels. Every method discards its message, so calls have no
 * visible effect.
 */
public class MRAIDLog {
    private static final String TAG = "MRAID";
    
    public static void v(String message) {
    }

    /**
     * The two-argument forms build "[subtag] message" and then drop it. A null argument appends
     * the text null rather than throwing.
     */
    public static void v(String subtag, String message) {
        new StringBuilder("[").append(subtag).append("] ").append(message);
    }

    public static void d(String message) {
    }

    public static void d(String subtag, String message) {
        new StringBuilder("[").append(subtag).append("] ").append(message);
    }

    public static void i(String message) {
    }

    public static void i(String subtag, String message) {
        new StringBuilder("[").append(subtag).append("] ").append(message);
    }

    public static void w(String message) {
    }

    public static void w(String subtag, String message) {
        new StringBuilder("[").append(subtag).append("] ").append(message);
    }

    public static void e(String message) {
    }

    public static void e(String subtag, String message) {
        new StringBuilder("[").append(subtag).append("] ").append(message);
    }
}
