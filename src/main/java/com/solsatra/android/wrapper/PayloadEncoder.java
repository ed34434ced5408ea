package com.solsatra.android.wrapper;

import com.solsatra.gllib.GLLib;

import java.nio.charset.StandardCharsets;

/**
 * Encodes request payloads for the ad server.
 */
public final class PayloadEncoder {
    private PayloadEncoder() {
    }

    /** Base64 of the text's UTF-8 bytes. */
    public static String encodeBase64(String text) {
        return GLLib.encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }
}
