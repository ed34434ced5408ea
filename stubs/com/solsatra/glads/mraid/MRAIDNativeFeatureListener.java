// Stand-in for the MRAID ad kit's native-feature listener: what an ad asks the device to do.
package com.solsatra.glads.mraid;

public interface MRAIDNativeFeatureListener {
    void mraidNativeFeatureCreateCalendarEvent(String event);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureSendSms(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureTrackDataLoaded();
}
