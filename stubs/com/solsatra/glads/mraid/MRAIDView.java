// Stand-in for the MRAID ad kit's view: a WebView that loads the ad's HTML and turns the ad's
// "mraid://" commands (close, expand, open, playVideo, trackdata) into listener calls.
package com.solsatra.glads.mraid;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adverification.sdk.library.core.session.AdSession;

public class MRAIDView extends WebView {
    /** The viewability session of the shown ad, ended by the owner when the ad goes away. */
    public static AdSession avidSession;

    /** The ids the ad reports about itself once its "trackdata" command arrives. */
    public static final class TrackingData {
        public boolean isLoaded;
        public String mCreativeId;
        public String mCampainId;
        public String mLocationId;
    }

    private final MRAIDViewListener listener;
    private final MRAIDNativeFeatureListener nativeListener;
    private final TrackingData trackingData = new TrackingData();

    public MRAIDView(Context context, String baseUrl, String data, String campaignId, String locationId, int adType,
            String[] supportedNativeFeatures, MRAIDViewListener listener, MRAIDNativeFeatureListener nativeListener,
            String trackingLabel, boolean isGlformBanner) {
        super(context);
        this.listener = listener;
        this.nativeListener = nativeListener;
        trackingData.mCampainId = campaignId;
        trackingData.mLocationId = locationId;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleCommand(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (MRAIDView.this.listener != null) {
                    MRAIDView.this.listener.mraidViewLoaded(MRAIDView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (MRAIDView.this.listener != null) {
                    MRAIDView.this.listener.mraidViewReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
    }

    boolean handleCommand(String url) {
        if (url == null || !url.startsWith("mraid://")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String command = uri.getHost();
        if ("close".equals(command)) {
            sendCloseCommand();
        } else if ("expand".equals(command) && listener != null) {
            listener.mraidViewExpand(this);
        } else if ("open".equals(command) && nativeListener != null) {
            nativeListener.mraidNativeFeatureOpenBrowser(uri.getQueryParameter("url"));
        } else if ("playVideo".equals(command) && nativeListener != null) {
            nativeListener.mraidNativeFeaturePlayVideo(uri.getQueryParameter("url"));
        } else if ("trackdata".equals(command)) {
            trackingData.mCreativeId = uri.getQueryParameter("creative_id");
            trackingData.mCampainId = uri.getQueryParameter("campaign_id");
            trackingData.mLocationId = uri.getQueryParameter("location_id");
            trackingData.isLoaded = trackingData.mCreativeId != null && trackingData.mCampainId != null && trackingData.mLocationId != null;
            if (nativeListener != null) {
                nativeListener.mraidNativeFeatureTrackDataLoaded();
            }
        }
        return true;
    }

    public TrackingData getMRAIDTrackingData() {
        return trackingData;
    }

    public void sendCloseCommand() {
        loadUrl("javascript:if (window.mraid) { mraid.fireStateChangeEvent && mraid.fireStateChangeEvent('hidden'); }");
        if (listener != null) {
            listener.mraidViewClose(this);
        }
    }

    public void sendJavaScriptOnHide() {
        loadUrl("javascript:onHide()");
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (listener != null) {
            listener.mraidViewVisibilityChanged(visibility);
        }
    }
}
