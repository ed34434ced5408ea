// Stand-in for the MRAID ad kit's interstitial: an MRAIDView shown over the whole activity.
package com.solsatra.glads.mraid;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MRAIDInterstitial {
    private final Context context;
    private final MRAIDView mraidView;
    private final MRAIDInterstitialListener listener;
    private boolean showing;

    public MRAIDInterstitial(Context context, String baseUrl, String data, String campaignId, String locationId, int adType,
            String[] supportedNativeFeatures, MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeListener,
            String trackingLabel, boolean isGlformBanner) {
        this.context = context;
        this.listener = listener;
        this.mraidView = new MRAIDView(context, baseUrl, data, campaignId, locationId, adType, supportedNativeFeatures,
                new ViewListener(), nativeListener, trackingLabel, isGlformBanner);
    }

    public MRAIDView getMraidView() {
        return mraidView;
    }

    public void show() {
        if (showing || !(context instanceof Activity)) {
            return;
        }
        showing = true;
        ((Activity) context).addContentView(mraidView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.mraidInterstitialShow(this);
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        if (mraidView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mraidView.getParent()).removeView(mraidView);
        }
        listener.mraidInterstitialHide(this);
    }

    private final class ViewListener implements MRAIDViewListener {
        @Override
        public void mraidViewClose(MRAIDView view) {
            hide();
        }

        @Override
        public void mraidViewExpand(MRAIDView view) {
            // an interstitial already fills the screen, so there is nothing to expand
        }

        @Override
        public void mraidViewLoaded(MRAIDView view) {
            listener.mraidInterstitialLoaded(MRAIDInterstitial.this);
        }

        @Override
        public void mraidViewReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            listener.mraidInterstitialReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
            return false;
        }

        @Override
        public void mraidViewVisibilityChanged(int visibility) {
            listener.mraidInterstitialVisibilityChanged(MRAIDInterstitial.this, visibility);
        }
    }
}
