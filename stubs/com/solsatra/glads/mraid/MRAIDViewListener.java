// Stand-in for the MRAID ad kit's view listener (the kit itself is not served by any registry).
package com.solsatra.glads.mraid;

import android.webkit.WebView;

public interface MRAIDViewListener {
    void mraidViewClose(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);

    void mraidViewVisibilityChanged(int visibility);
}
