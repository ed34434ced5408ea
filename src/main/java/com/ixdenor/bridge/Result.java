/*
 * Outcome of WebViewClientFinder.wrapClient; FAIL makes injectBridge return false.
 */
package com.ixdenor.bridge;

public enum Result {
    OKAY,
    FAIL
}
