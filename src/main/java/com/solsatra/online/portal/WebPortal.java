package com.solsatra.online.portal;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.gllib.GLLib;

/**
 * The game's download page, in the player's language, opened in the browser when an update is
 * offered.
 */
public final class WebPortal {
    private static String language = "en";

    private WebPortal() {
    }

    public static void setLanguage(String code) {
        WebPortal.language = code;
    }

    public static String getUrl() {
        return AppContext.getDownloadLink(WebPortal.language);
    }

    public static void open(String url) {
        GLLib.openUrl(url);
    }
}
