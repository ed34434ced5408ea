// Stand-in for the publisher's offline web-page SDK, which downloads the CRM pop-up pages from
// the publisher's server and shows them. There is no such server here: a page that the client asks
// to download is complete at once (nothing is fetched or drawn), and showing it succeeds once the
// viewport is registered.
package com.solsatra.services.reporting;

import com.solsatra.graphics.layout.ViewportSpec;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public final class ErrorReporter {
    /** showPopup's answers: shown, or the page is not downloaded. */
    public static final int SHOWN = 0;
    public static final int NOT_AVAILABLE = -1;

    private static ErrorReporter instance;
    private static final Set<String> downloaded = new LinkedHashSet<String>();
    private String shop;
    private String productId;
    private ViewportSpec viewport;

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public synchronized void configure(String shop, String productId) {
        this.shop = shop;
        this.productId = productId;
    }

    /** The part of the screen the pages are shown in. */
    public synchronized void registerViewport(ViewportSpec spec) {
        this.viewport = spec;
    }

    public synchronized void requestDownload(String pageId) {
        downloaded.add(pageId);
    }

    public static synchronized boolean isAvailable(String pageId) {
        return downloaded.contains(pageId);
    }

    public synchronized int showPopup(String pageId, JSONObject data) {
        return isAvailable(pageId) && viewport != null ? SHOWN : NOT_AVAILABLE;
    }
}
