/*
 * Manages one MRAID banner shown inside the container returned by AdManager.getAdContainer(). All
 * of its state lives in static fields that the package's small Runnable classes share. loadBanner
 * stores the creative and posts a BannerLoadRunnable, which builds the MRAIDView hidden and adds
 * it to the container. mraidViewLoaded then makes the view visible and sets banner state 1. Other
 * view changes are posted to the container's queue, and updateLayoutParams derives size and
 * position from the screen metrics, the alignment code and the offsets. A fresh BannerAd2 instance
 * acts as both MRAID listeners, and its callbacks call the static trackEvent, which reports
 * on-screen seconds excluding the time counted offscreen.
 */
package com.solsatra.glads;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.mraid.MRAIDNativeFeatureListener;
import com.solsatra.glads.mraid.MRAIDView;
import com.solsatra.glads.mraid.MRAIDViewListener;

import java.lang.reflect.Method;

public final class BannerAd2 implements MRAIDViewListener, MRAIDNativeFeatureListener {
    /**
     * The single live banner view. BannerLoadRunnable replaces it and every posted Runnable reads
     * it, so most methods check it for null or catch the exception.
     */
    static MRAIDView bannerView = null;
    /**
     * Params built by the last updateLayoutParams call and applied by BannerLoadRunnable and
     * BannerLayoutRunnable. They stay null, or keep older values, when the container is none of
     * the three handled layout types.
     */
    static ViewGroup.LayoutParams layoutParams = null;
    private static int offsetX = 0;
    private static int offsetY = 0;
    /**
     * Alignment code read by the switch in updateLayoutParams: 0 top left, 1 top right, 2 top
     * centered, 3 bottom centered, 4 bottom left, 5 bottom right. Any other value leaves both
     * margins at 0 with bottom-centre gravity.
     */
    private static int align = 3; // bottom center
    /**
     * Times in epoch milliseconds. loadTime is set when the view or its tracking data loads.
     * pauseTime marks the start of an offscreen span and is 0 while on screen. offscreenTime sums
     * the finished spans, and trackEvent subtracts it from the elapsed time.
     */
    private static long loadTime = 0;
    private static long pauseTime = 0;
    private static long offscreenTime = 0;

    /**
     * Ids read by trackEvent. This is null until mraidNativeFeatureTrackDataLoaded sets it and is
     * cleared on each new load, and events are sent only once isLoaded is true.
     */
    static MRAIDView.TrackingData trackingData = null;
    /**
     * True between mraidViewExpand and mraidViewClose. It decides whether a close deactivates the
     * banner or only collapses it.
     */
    private static boolean expanded = false;
    /**
     * Set by loadBanner and cleared by a hide or by closing a collapsed banner. While it is true,
     * further loadBanner calls are ignored.
     */
    static boolean active = false;
    /**
     * True from hideBanner until the posted BannerHideRunnable finishes, even if that runnable
     * throws.
     */
    static boolean hiding = false;

    /**
     * showBanner needs both this and baseUrl to be non-null; only content is passed on to the
     * view.
     */
    private static String content = null;
    private static String baseUrl = null;
    static String campaignId = null;
    static String locationId = null;

    /**
     * Rebuilds layoutParams for the current container from the display size, the device class,
     * align and the offsets. It runs before each view is created and on every setPosition.
     */
    static void updateLayoutParams() {
        Display display = ((WindowManager) AppContext
                        .getContext()
                        .getSystemService(
                                "window"))
                        .getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int screenWidth = 0, screenHeight = 0;
        // When supportsRealSize is set, the full physical size is read through a reflective
        // getRealSize call. If that call fails, realSize stays 0x0 and both screen sizes below
        // become 0.
        if (com.solsatra.android.wrapper.AppConfig.supportsRealSize) {
            Point realSize = new Point();
            try {
                Method getRealSize = Class.forName("android.view.Display").getDeclaredMethod(
                        "getRealSize", Point.class);
                if (!getRealSize.isAccessible()) {
                    getRealSize.setAccessible(true);
                }
                getRealSize.invoke(display, realSize);
            } catch (Exception e) {}
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } else {
            // Otherwise the display's width and height calls give the size.
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        float density = metrics.density;

        int bannerWidth = 0;
        int bannerHeight = 0;
        // Tablets get a banner 90% of the shorter screen side with a 728:90 shape, so 1200x1920
        // gives 1080 wide and 1080*90/728 = 133 tall. Phones get 320x50 density units, which is
        // 640x100 px at density 2.0.
        if (AdManager.isTablet()) {
            int size = (int) (0.9f * Math.min(screenWidth, screenHeight));
            bannerWidth = size;
            bannerHeight = (bannerWidth * 90) / 728;
        } else {
            bannerWidth = (int) (320 * density);
            bannerHeight = (int) (50 * density);
        }

        int hGravity = RelativeLayout.CENTER_HORIZONTAL;
        int vGravity = RelativeLayout.ALIGN_PARENT_BOTTOM;

        int leftMargin = 0;
        int topMargin = 0;


        // These margins are absolute offsets from the container's top-left, used by FrameLayout
        // and AbsoluteLayout, while the gravities serve only RelativeLayout. For example, bottom
        // centered on 1080x1920 with a 640x100 banner and zero offsets gives leftMargin 220 and
        // topMargin 1820.
        switch (align) {
            case 0: // top left
                leftMargin = offsetX;
                topMargin = offsetY;

                vGravity = RelativeLayout.ALIGN_PARENT_TOP;
                hGravity = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 2: // top centered
                leftMargin = offsetX + (screenWidth - bannerWidth) / 2;
                topMargin = offsetY;

                vGravity = RelativeLayout.ALIGN_PARENT_TOP;
                hGravity = RelativeLayout.CENTER_HORIZONTAL;

                break;
            case 1: // top right
                leftMargin = offsetX + (screenWidth - bannerWidth);
                topMargin = offsetY;
                vGravity = RelativeLayout.ALIGN_PARENT_TOP;
                hGravity = RelativeLayout.ALIGN_PARENT_RIGHT;

                break;
            case 3: // bottom centered
                leftMargin = offsetX + (screenWidth - bannerWidth) / 2;
                topMargin = offsetY + screenHeight - bannerHeight;

                vGravity = RelativeLayout.ALIGN_PARENT_BOTTOM;
                hGravity = RelativeLayout.CENTER_HORIZONTAL;

                break;
            case 4: // bottom left
                leftMargin = offsetX;
                topMargin = offsetY + screenHeight - bannerHeight;
                vGravity = RelativeLayout.ALIGN_PARENT_BOTTOM;
                hGravity = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 5: // bottom right
                leftMargin = offsetX + (screenWidth - bannerWidth);
                topMargin = offsetY + screenHeight - bannerHeight;
                vGravity = RelativeLayout.ALIGN_PARENT_BOTTOM;
                hGravity = RelativeLayout.ALIGN_PARENT_RIGHT;

                break;
        }

        // RelativeLayout uses gravity rules plus the raw offsets, not the margins computed above.
        // A negative offset becomes a right or bottom margin, so offsetX = -20 gives a right margin of
        // 20.
        if (AdManager.getAdContainer() instanceof RelativeLayout) {
            layoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(hGravity);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(vGravity);
            ((RelativeLayout.LayoutParams) layoutParams).setMargins((offsetX >= 0) ? offsetX : 0, (offsetY >= 0) ? offsetY : 0, (offsetX < 0) ? -offsetX : 0, (offsetY < 0) ? -offsetY : 0);
        } else if (AdManager.getAdContainer() instanceof FrameLayout) {
            // Gravity 0 makes the FrameLayout place the child only by the top and left margins
            // computed above.
            layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            ((FrameLayout.LayoutParams) layoutParams).gravity = 0;
            ((FrameLayout.LayoutParams) layoutParams).setMargins(leftMargin, topMargin, 0, 0);
        } else if (AdManager.getAdContainer() instanceof AbsoluteLayout) {
            // AbsoluteLayout takes the same computed x and y as its position.
            layoutParams = new AbsoluteLayout.LayoutParams(bannerWidth, bannerHeight, leftMargin, topMargin);
        }
    }


    /**
     * Detaches the view from the container but leaves bannerView holding the reference. Any
     * exception is swallowed.
     */
    public static void removeBanner() {
        try {
            if (bannerView != null) {
                AdManager.getAdContainer().removeView(bannerView);
            }

        } catch (Exception e) {
            new StringBuilder("Exception: ").append(e.getMessage());
        }
    }

    /**
     * Stores the new position and recomputes params on the calling thread, then posts applying
     * them through the container's queue.
     */
    public static void setPosition(int x, int y, int alignment) {
        offsetX = x;
        offsetY = y;
        align = alignment;
        updateLayoutParams();
        AdManager.getAdContainer().post(new BannerLayoutRunnable());
    }

    /**
     * hiding is set before posting, so it reads true until the posted BannerHideRunnable clears
     * it.
     */
    public static void hideBanner() {
        hiding = true;
        AdManager.getAdContainer().post(new BannerHideRunnable());
    }

    /**
     * A null bannerView throws inside the try, and the method returns false.
     */
    public static boolean isBannerVisible() {
        boolean ret = false;
        try {
            if (bannerView.getVisibility() == View.VISIBLE) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Acts only while a load is active and content, baseUrl and the view all exist. It changes
     * visibility without re-adding the view, so after removeBanner the view stays out of the
     * container.
     */
    public static void showBanner() {
        try {
            if (active) {
                if (content != null && baseUrl != null && bannerView != null) {
                    bannerView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {

        }

    }

    public static boolean isExpanded() {
        return expanded;
    }

    /**
     * Acts only while expanded; the close command is posted so it runs from the container's queue.
     */
    public static void closeExpanded() {
        if (expanded && bannerView != null) {
            AdManager.getAdContainer().post(new BannerCloseRunnable());
        }
    }

    /**
     * INVISIBLE keeps the view attached and its space reserved, unlike removeBanner.
     * InterstitialShowRunnable calls this after showing a fullscreen ad.
     */
    public static void hideView() {
        // hide banner without removing it
        try {
            if (bannerView.getVisibility() == View.VISIBLE) {
                bannerView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    //tracking event
    static void trackEvent(int serviceId, int operationId, int modeId, String purchaseRef) {
        AdConfig2 adConfig = new AdConfig2();
        // Seconds on screen since load. A banner loaded 60,000 ms ago with 20,000 ms offscreen
        // gives 40, and an offscreen span still open (pauseTime set) is not subtracted.
        final int clickTime = (int) ((System.currentTimeMillis() - BannerAd2.loadTime - BannerAd2.offscreenTime) / 1000);

        new StringBuilder("Track event offscreen time: ").append((int) BannerAd2.offscreenTime / 1000).append(" on screen time: ").append(clickTime);

        // Nothing is sent until tracking data has loaded.
        if (BannerAd2.trackingData != null && BannerAd2.trackingData.isLoaded) {
            adConfig.timeoutSeconds = serviceId;
            adConfig.retryCount = operationId;
            adConfig.priority = modeId;

            // Integer.parseInt throws NumberFormatException for a null or non-numeric id, and the
            // exception propagates to the caller.
            adConfig.requestedHeight = Integer.parseInt(BannerAd2.trackingData.mCreativeId);
            adConfig.startDelay = Integer.parseInt(BannerAd2.trackingData.mCampainId);
            adConfig.closeDelay = Integer.parseInt(BannerAd2.trackingData.mLocationId);

            adConfig.requestedWidth = 182344;

            adConfig.rewardValue = purchaseRef;
            adConfig.clickCount = clickTime;
            AdManager.trackEvent(adConfig);
        }
    }

    // load banner
    public static void loadBanner(String p_content, String p_baseUrl, String campaignID, String locationID, String trackingUrl, boolean isGlformBanner) {
        // Repeated calls while a banner is active are ignored until setActiveFalse runs or a
        // collapsed banner is closed.
        if (active == false) {

            content = p_content;
            baseUrl = p_baseUrl;
            campaignId = campaignID;
            locationId = locationID;
            active = true;

            // active is already true even when no view is created here, because banner state is 1
            // or there is no container. Later loads then stay blocked until it is cleared.
            if (AdManager.bannerState != 1 && AdManager.getAdContainer() != null) {
                // This instance is passed twice to the MRAIDView, once as view listener and once
                // as native-feature listener.
                final BannerAd2 bannerAd2 = new BannerAd2();
                AdManager.getAdContainer().post(new BannerLoadRunnable(p_content, bannerAd2, trackingUrl, isGlformBanner));
            }
        }
    }

    static void setBannerNone() {
        trackingData = null;
    }

    static void setHidingFalse() {
        hiding = false;
    }

    static void setActiveFalse() {
        active = false;
    }

    /**
     * pauseTime opens an offscreen span that mraidViewVisibilityChanged adds once the view is
     * VISIBLE again. The detach is posted while onPause runs at once, so onPause comes before the
     * removal.
     */
    public static void pause() {
        pauseTime = System.currentTimeMillis();
        if (bannerView != null && AdManager.getAdContainer() != null) {
            AdManager.getAdContainer().post(new BannerRemoveRunnable());
            bannerView.onPause();
        }
    }

    static void closeBannerView() {
        try {
            if (bannerView != null) {
                // The page gets the hide notification before the close command.
                bannerView.sendJavaScriptOnHide();
                bannerView.sendCloseCommand();
            }
        } catch (Exception e) {
            new StringBuilder("Exception: ").append(e.getMessage());
        }
    }

    // native features
    public final void mraidNativeFeatureCreateCalendarEvent(String s) {

    }

    public final void mraidNativeFeatureOpenBrowser(String url) {
        try {
            // Reports the click, then opens the URL with an ACTION_VIEW intent. Any exception from
            // tracking, parsing or launching is swallowed.
            BannerAd2.trackEvent(165062, 165064, ButtonIds.ID_PLAY, "0");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            AdManager.getAdContainer().getContext().startActivity(i);
        } catch (Exception e) { }
    }

    public final void mraidNativeFeaturePlayVideo(String url) {
        try {
            BannerAd2.trackEvent(165062, 165064, ButtonIds.ID_PLAY, "0");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            AdManager.getAdContainer().getContext().startActivity(intent);
        } catch (Exception ex) { }
    }

    public final void mraidNativeFeatureSendSms(String s) {

    }

    public final void mraidNativeFeatureStorePicture(String s) {

    }

    /**
     * Resets the timing so on-screen time counts from when the tracking data arrives, then sends
     * the first event.
     */
    public final void mraidNativeFeatureTrackDataLoaded() {
        if (bannerView != null) {
            trackingData = bannerView.getMRAIDTrackingData();

            offscreenTime = 0;
            pauseTime = 0;
            loadTime = System.currentTimeMillis();
            trackEvent(165062, 165063, 0, "0");
        }
    }

    public final void mraidViewClose(MRAIDView mraidview) {
        // Closing an expanded banner only collapses it and leaves it active. Closing a collapsed
        // one deactivates it, so loadBanner accepts a new banner.
        if (expanded == false) {
            active = false;
        }

        expanded = false;
        BannerAd2.trackEvent(165062, 165065, ButtonIds.ID_PLAY, "closed");
        AdManager.endAudioTrack();
        AdManager.setDebugMode(false);

    }

    public final void mraidViewExpand(MRAIDView mraidview) {
        expanded = true;
        BannerAd2.trackEvent(165062, 165064, ButtonIds.ID_PLAY, "expanded");
        AdManager.onAdsReset();
    }

    /**
     * Reveals the view that BannerLoadRunnable added as GONE and restarts the timing. It then sets
     * banner state 1, which makes loadBanner skip creating another view.
     */
    public final void mraidViewLoaded(MRAIDView mraidview) {
        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
        }

        offscreenTime = 0;
        pauseTime = 0;
        AdManager.setBannerReady();
        loadTime = System.currentTimeMillis();

        // Only the first finished load records the timestamp.
        if (BannerAd.finishLoadingDate == null) {
            BannerAd.finishLoadingDate = AdUtils.currentTimestamp();
            new StringBuilder(" timeFinishLoading from GLAdBanner : ").append(BannerAd.finishLoadingDate);
        }

        AdManager.setBannerState(1);

    }

    public final void mraidViewReceivedError(WebView webview, int errorCode, String description, String failingUrl) {

    }

    public final boolean mraidViewResize(MRAIDView mraidview, int i, int j, int k, int l) {
        // Every resize request gets false.
        return false;
    }

    /**
     * A non-visible state opens an offscreen span, and a return to VISIBLE adds it: hidden at
     * 10,000 ms and visible at 13,000 ms adds 3,000. A second non-visible call before that
     * restarts the span and drops the earlier part.
     */
    public final void mraidViewVisibilityChanged(int isVisible) {
        if (isVisible == View.VISIBLE) {
            if (pauseTime != 0) {
                offscreenTime += (System.currentTimeMillis() - pauseTime);
                pauseTime = 0;
            }
        } else // count time as offscreen
        {
            pauseTime = System.currentTimeMillis();
        }

        new StringBuilder("Visibility changed to:").append(isVisible);
    }

    /**
     * Feature list passed to each MRAIDView that BannerLoadRunnable builds.
     */
    static String[] supportedFeatures = {
        "calendar", "inlineVideo", "sms", "storePicture", "tel"
    };
}
