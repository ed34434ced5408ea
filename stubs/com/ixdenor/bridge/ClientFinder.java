// Stand-in for the viewability bridge SDK's lookup of a WebView's current WebViewClient.
package com.ixdenor.bridge;

import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adanalytics.tracking.bridge.util.optional.OptionalValue;

interface ClientFinder {
    Pair<Result, OptionalValue<WebViewClient>> wrapClient(WebView webView);
}
