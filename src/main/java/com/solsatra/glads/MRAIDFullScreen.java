/*
 * Shows an MRAID interstitial and reports its events through AdManager.trackEvent. showAd posts an
 * InterstitialShowRunnable, and listener callbacks on this class then show the loaded
 * interstitial, update AdManager's full-screen state and track events. On-screen time leaves out
 * intervals when the ad is hidden, using the pause and visibility callbacks. trackEvent sends
 * nothing until the MRAID view's tracking data is loaded. hideAd reports a close, ends the
 * viewability session, clears the statics and shows the banner.
 */
package com.solsatra.glads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.solsatra.glads.mraid.MRAIDInterstitial;
import com.solsatra.glads.mraid.MRAIDInterstitialListener;
import com.solsatra.glads.mraid.MRAIDNativeFeatureListener;
import com.solsatra.glads.mraid.MRAIDView;

public class MRAIDFullScreen implements MRAIDInterstitialListener, MRAIDNativeFeatureListener
{
    /**
     * Set by mraidInterstitialShow and markAdShowing, cleared by hideAd and mraidInterstitialHide.
     */
    static boolean adShowing;
    static String[] unsupportedFeatures;
    private static long showStartMillis;
    static MRAIDInterstitial interstitial;
    static MRAIDFullScreen instance;
    static String TAG;
    /**
     * A nonzero value marks the start of a hidden interval; offscreenMillis adds up the closed
     * intervals.
     */
    private static long pauseStartMillis;
    private static long offscreenMillis;
    private static MRAIDView.TrackingData trackingData;
    
    static {
        MRAIDFullScreen.showStartMillis = 0L;
        MRAIDFullScreen.offscreenMillis = 0L;
        MRAIDFullScreen.pauseStartMillis = 0L;
        MRAIDFullScreen.interstitial = null;
        MRAIDFullScreen.instance = null;
        MRAIDFullScreen.adShowing = false;
        MRAIDFullScreen.trackingData = null;
        MRAIDFullScreen.TAG = "GLAds-MRAIDFullscreen";
        MRAIDFullScreen.unsupportedFeatures = new String[] { "calendar", "inlineVideo", "sms", "storePicture", "tel" };
    }
    
    /**
     * A close event is sent only when an interstitial with a view exists; clearing the statics and
     * showing the banner happen in every case.
     */
    public static void hideAd() {
        if (MRAIDFullScreen.interstitial != null && MRAIDFullScreen.interstitial.getMraidView() != null) {
            trackEvent(165062, 165065, ButtonIds.ID_CLOSE, "0");
            MRAIDFullScreen.interstitial.hide();
            MRAIDFullScreen.interstitial.getMraidView();
            if (MRAIDView.avidSession != null) {
                MRAIDFullScreen.interstitial.getMraidView();
                // The session lives in a static field on MRAIDView and is ended and nulled here.
                MRAIDView.avidSession.endSession();
                MRAIDFullScreen.interstitial.getMraidView();
                MRAIDView.avidSession = null;
            }
        }
        MRAIDFullScreen.adShowing = false;
        MRAIDFullScreen.interstitial = null;
        MRAIDFullScreen.instance = null;
        BannerAd2.showBanner();
    }
    
    public static boolean isAdShowing() {
        return MRAIDFullScreen.adShowing;
    }
    
    /**
     * Seconds on screen exclude hidden time, e.g. shown at 0, now 30,000 ms, with 12,000 ms
     * offscreen gives 18. The tracking ids must parse as integers, or parseInt throws.
     */
    private static void trackEvent(final int type, final int retryCount, final int priority, final String rewardValue) {
        final AdConfig2 adConfig2 = new AdConfig2();
        final int onScreenSeconds = (int)((System.currentTimeMillis() - MRAIDFullScreen.showStartMillis - MRAIDFullScreen.offscreenMillis) / 1000L);
        new StringBuilder("Track event offscreen time: ").append((int)MRAIDFullScreen.offscreenMillis / 1000).append(" on screen time: ").append(onScreenSeconds);
        if (MRAIDFullScreen.trackingData != null && MRAIDFullScreen.trackingData.isLoaded) {
            adConfig2.timeoutSeconds = 165062;
            adConfig2.retryCount = retryCount;
            adConfig2.priority = priority;
            adConfig2.requestedHeight = Integer.parseInt(MRAIDFullScreen.trackingData.mCreativeId);
            adConfig2.startDelay = Integer.parseInt(MRAIDFullScreen.trackingData.mCampainId);
            adConfig2.closeDelay = Integer.parseInt(MRAIDFullScreen.trackingData.mLocationId);
            // Fixed to the code GLAdFullScreen uses when videoFlag is 0.
            adConfig2.requestedWidth = 182345;
            adConfig2.rewardValue = rewardValue;
            adConfig2.clickCount = onScreenSeconds;
            AdManager.trackEvent(adConfig2);
        }
    }
    
    /**
     * Same guard as GLAdFullScreen.show: ignored while state is 1, and does nothing without an ad
     * container.
     */
    public static void showAd(final String html, final String location, final String baseUrl, final String extra, final boolean isLandscape) {
        if (AdManager.fullScreenAdState == 1) {
            return;
        }
        if (AdManager.getAdContainer() != null) {
            AdManager.getAdContainer().post(new InterstitialShowRunnable(html, location, baseUrl, extra, isLandscape));
        }
    }

    /**
     * Ignores its argument, sets adShowing and always returns true.
     */
    static boolean markAdShowing(final boolean value) {
        MRAIDFullScreen.adShowing = true;
        return true;
    }
    
    /**
     * Records the pause start even with no interstitial; a later visibility change to 0 adds the
     * interval to offscreenMillis.
     */
    public static void pause() {
        MRAIDFullScreen.pauseStartMillis = System.currentTimeMillis();
        if (MRAIDFullScreen.interstitial != null && MRAIDFullScreen.interstitial.getMraidView() != null) {
            MRAIDFullScreen.interstitial.getMraidView().onPause();
        }
    }
    
    @Override
    public void mraidInterstitialHide(final MRAIDInterstitial mraidInterstitial) {
        MRAIDFullScreen.adShowing = false;
        AdManager.restartAds(false, false);
        AdManager.setFullScreenState(2, false);
    }
    
    @Override
    public void mraidInterstitialLoaded(final MRAIDInterstitial mraidInterstitial) {
        if (MRAIDFullScreen.interstitial != null && MRAIDFullScreen.interstitial.getMraidView() != null) {
            MRAIDFullScreen.interstitial.show();
            MRAIDFullScreen.showStartMillis = System.currentTimeMillis();
            MRAIDFullScreen.offscreenMillis = 0L;
            MRAIDFullScreen.pauseStartMillis = 0L;
            AdManager.setFullscreenReady();
            if (GLAdFullScreen.finishLoadTime == null) {
                GLAdFullScreen.finishLoadTime = AdUtils.currentTimestamp();
                new StringBuilder(" timeFinishLoading from MRAIDFullScreen : ").append(GLAdFullScreen.finishLoadTime);
            }
            AdManager.setFullScreenState(1, false);
        }
    }
    
    @Override
    public void mraidInterstitialReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        AdManager.setFullScreenState(2, false);
        AdManager.trackFullscreenLoaded(MessageIds.MSG_NO_AD);
    }
    
    @Override
    public void mraidInterstitialShow(final MRAIDInterstitial mraidInterstitial) {
        MRAIDFullScreen.adShowing = true;
    }
    
    @Override
    public void mraidInterstitialVisibilityChanged(final MRAIDInterstitial mraidInterstitial, final int visibility) {
        // 0 is View.VISIBLE and closes an open hidden interval, e.g. hidden at 5,000 and visible
        // at 8,000 adds 3,000 ms. Any other value starts a new interval and overwrites an earlier
        // start that was not closed.
        if (visibility == 0) {
            if (MRAIDFullScreen.pauseStartMillis != 0L) {
                MRAIDFullScreen.offscreenMillis += System.currentTimeMillis() - MRAIDFullScreen.pauseStartMillis;
                MRAIDFullScreen.pauseStartMillis = 0L;
            }
        }
        else {
            MRAIDFullScreen.pauseStartMillis = System.currentTimeMillis();
        }
        new StringBuilder("Visibility changed to:").append(visibility);
    }
    
    @Override
    public void mraidNativeFeatureCreateCalendarEvent(final String event) {
    }
    
    @Override
    public void mraidNativeFeatureOpenBrowser(final String url) {
        try {
            trackEvent(165062, 165064, ButtonIds.ID_PLAY, "0");
            AdManager.getAdContainer().getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        }
        catch (Exception ex) {
            new StringBuilder("MRAID Interstitial - Native: Open browser error:").append(ex.getMessage());
        }
    }
    
    @Override
    public void mraidNativeFeaturePlayVideo(final String url) {
        try {
            trackEvent(165062, 165064, ButtonIds.ID_PLAY, "0");
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), "video/*");
            AdManager.getAdContainer().getContext().startActivity(intent);
        }
        catch (Exception ex) {
            new StringBuilder("MRAID Native play video error:").append(ex.getMessage());
        }
    }
    
    @Override
    public void mraidNativeFeatureSendSms(final String url) {
    }
    
    @Override
    public void mraidNativeFeatureStorePicture(final String url) {
    }
    
    @Override
    public void mraidNativeFeatureTrackDataLoaded() {
        if (MRAIDFullScreen.interstitial != null && MRAIDFullScreen.interstitial.getMraidView() != null) {
            MRAIDFullScreen.trackingData = MRAIDFullScreen.interstitial.getMraidView().getMRAIDTrackingData();
            MRAIDFullScreen.offscreenMillis = 0L;
            MRAIDFullScreen.pauseStartMillis = 0L;
            MRAIDFullScreen.showStartMillis = System.currentTimeMillis();
            trackEvent(165062, 165063, 0, "0");
        }
    }
}
