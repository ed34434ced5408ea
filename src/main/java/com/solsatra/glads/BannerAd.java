/*
 * Keeps a single banner WebView and its tracking state in static fields. The public show, hide,
 * pause and load calls post runnables to the ad container, so the view work runs on the UI thread.
 * createWebView builds the view once, guarded by isSetUp, and updateLayoutParams sizes and places
 * it from the screen size, the tablet flag, gravity and offsets. loadAdJson records the creative,
 * campaign and location ids from each ad's JSON and sends load events, while reportClicked sends a
 * click event timed from loadTime. The clear and set helpers let other classes reset the shared
 * handles and flags.
 */
package com.solsatra.glads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixdenor.bridge.Bridge;
import com.ixdenor.bridge.BridgeProvider;
import com.adverification.sdk.library.core.session.AdSession;
import com.adverification.sdk.library.core.session.AdsListener;
import com.solsatra.android.wrapper.AppConfig;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.proxy.ProxyConfig;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
final class BannerAd
{
    /**
     * Created only when viewabilitySdk is "moat".
     */
    static Bridge moatTracker = null;

    public static Date createdDate = null;

	public static Date shownDate = null;

	public static Date finishLoadingDate = null;

	public static String adUnitId = null;

	public static String adTag = null;

	static String viewabilitySdk;
    public static String adSlot;

	/**
	 * Placement set by setPosition and read by updateLayoutParams. The default gravity 3 is bottom
	 * center.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int gravity = 3;

	static WebView webView = null;

	static ViewGroup.LayoutParams webLayoutParams = null;

	static AdSession avidSession = null;

	/**
	 * True once createWebView has added the view to the container; after that, createWebView only
	 * refreshes the layout.
	 */
	static boolean isSetUp = false;

    /**
     * Selects a video rather than a display viewability session in createWebView.
     */
    static boolean containsVideo = false;

	public static void showBanner()
	{
		AdManager.getAdContainer().post(new ShowBannerRunnable());
	}

	public static void setPosition(int x, int y, int staticGravity)
	{
		offsetX = x;
		offsetY = y;
		gravity = staticGravity;
	}

	public static void hideBanner()
	{
		AdManager.getAdContainer().post(new AdCloseTask());
	}

	/**
	 * Milliseconds when the current ad's JSON was processed. Click events and next-load events
	 * report whole seconds since this time.
	 */
	public static long loadTime = 0;

	public static int creativeId = -1;

	public static int campaignId = -1;

	public static int locationId = -1;
    /**
     * Set after a click event. While it is false, the next loadAdJson sends an extra event for the
     * previous creative before replacing its ids.
     */
    static boolean playTracked = false;

	public static ProgrammaticConfig programmaticConfig = new ProgrammaticConfig();

    /**
     * Elapsed seconds are truncated: an ad loaded 12,500 ms ago reports 12. Marking playTracked
     * stops loadAdJson from sending its extra event for this creative.
     */
    public static void reportClicked()
    {
        AdConfig2 config2 = new AdConfig2();
            config2.timeoutSeconds = 165062;
            config2.retryCount = 165064;
            config2.priority = ButtonIds.ID_PLAY;
            config2.requestedHeight = creativeId;
            config2.startDelay = campaignId;
            config2.closeDelay = locationId;
            config2.requestedWidth = 182344;
            config2.rewardValue = "0";
            config2.clickCount = (int) ((System.currentTimeMillis() - loadTime) / 1000);
            AdManager.trackEvent(config2);
		playTracked = true;
    }

	public static boolean isVisible()
	{
		try 
		{
			// Any exception while reading visibility is reported as not visible.
			return (webView != null && (webView.getVisibility() == View.VISIBLE));
		} 
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Computes the banner's size and position and stores them in webLayoutParams for the current
	 * container type. A container of any other type leaves webLayoutParams unchanged.
	 */
	static void updateLayoutParams()
	{
		Point size = null;

		Display display = ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();

		DisplayMetrics activityMetrics = new DisplayMetrics();
		display.getMetrics(activityMetrics);

        float density = activityMetrics.density;

		int width = 0;
		int height = 0;

		// If the reflective getRealSize call fails, size stays 0 by 0 and the banner is positioned
		// from zero dimensions.
		if (AppConfig.supportsRealSize)
		{
			size = new Point();
			try
			{
				Class<?> displayClass = Class.forName("android.view.Display");
				Method m = displayClass.getDeclaredMethod("getRealSize", new Class[]{Point.class});
                if(!m.isAccessible()) m.setAccessible(true);
                m.invoke(display, size);
			}
			catch(Exception e)
			{
			}

			width = size.x;
			height = size.y;

			// Swapping makes the dimensions match the configured orientation. For example, a
			// portrait app reported as 1920x1080 is treated as 1080x1920.
			if( (AppConfig.orientation.compareTo("sensorLandscape") == 0 && width < height) ||                                  // landscape orientation but width < height
                (AppConfig.orientation.compareTo("portrait") == 0        && width > height) )                                   // portrait orientation but width > height
			{
				int temp = width;
				width = height;
				height = temp;
			}
		}
		else
		{
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;

			if( (AppConfig.orientation.compareTo("sensorLandscape") == 0 && width < height) ||                                  // landscape orientation but width < height
                (AppConfig.orientation.compareTo("portrait") == 0        && width > height))                                    // portrait orientation but width > height
			{
				int temp = width;
				width = height;
				height = temp;
			}
		}

		int webWidth = 0;
		int webHeight = 0;

		// Tablets get 90% of the shorter side at a 728:90 ratio, so a 1200 px side gives 1080 by
		// 133. Phones get 320 by 50 dp, which is 640 by 100 px at density 2.
		if( AdManager.isTablet() )
		{
			int minSize = Math.min(height, width);

			webWidth = (int)(0.9f * minSize);
			webHeight = webWidth * 90 / 728;
		}
		else
		{
			webWidth = (int) (320 * density);
			webHeight = (int) (50 * density);
		}

		// Relative layouts use these rules, while left and top serve frame and absolute layouts.
		// For gravity values outside 0 to 5, these defaults stay and left and top are 0.
		int[] rules = {RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};

		int left;
		int top;

		switch (gravity)
		{
		case 0: // top left
			left = offsetX;
			top = offsetY;
			rules[0] = RelativeLayout.ALIGN_PARENT_TOP;
			rules[1] = RelativeLayout.ALIGN_PARENT_LEFT;
			break;

		case 1: // top right
			left = offsetX + (width - webWidth);
			top = offsetY;
			rules[0] = RelativeLayout.ALIGN_PARENT_TOP;
			rules[1] = RelativeLayout.ALIGN_PARENT_RIGHT;
			break;

		case 2: // top center
			left = offsetX + (width - webWidth) / 2;
			top = offsetY;
			rules[0] = RelativeLayout.ALIGN_PARENT_TOP;
			rules[1] = RelativeLayout.CENTER_HORIZONTAL;
			break;

		case 3: // bottom center
			// Example: a width of 1080, a banner width of 640 and offsetX 0 give left 220.
			left = (width - webWidth) / 2 + offsetX;
			top = height - webHeight + offsetY;
			rules[0] = RelativeLayout.CENTER_HORIZONTAL;
			rules[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
			break;

		case 4: // bottom left
			left = offsetX;
			top = height - webHeight + offsetY;
			rules[0] = RelativeLayout.ALIGN_PARENT_LEFT;
			rules[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
			break;

		case 5: // bottom right
			left = width - webWidth + offsetX;
			top = height - webHeight + offsetY;
			rules[0] = RelativeLayout.ALIGN_PARENT_RIGHT;
			rules[1] = RelativeLayout.ALIGN_PARENT_BOTTOM;
			break;

		default:
			top = 0;
			left = 0;
			break;
		}

		// In a relative layout, positive offsets become left and top margins and negative ones
		// become right and bottom margins. For example, offsetX -10 gives a right margin of 10.
		if (AdManager.getAdContainer() instanceof RelativeLayout)
		{
			webLayoutParams = new RelativeLayout.LayoutParams(webWidth, webHeight);
			((RelativeLayout.LayoutParams) webLayoutParams).addRule(rules[0]);
			((RelativeLayout.LayoutParams) webLayoutParams).addRule(rules[1]);
			((RelativeLayout.LayoutParams) webLayoutParams).setMargins(offsetX >= 0 ? offsetX : 0, //left
																	  offsetY >= 0 ? offsetY :0,  //top
																	 offsetX < 0 ? -offsetX :0,     //right
																	  offsetY < 0 ? -offsetY : 0); //bottom
		}
		else if (AdManager.getAdContainer() instanceof FrameLayout)
		{
			// Gravity 0 leaves placement to the left and top margins, measured from the top-left
			// corner.
			webLayoutParams = new FrameLayout.LayoutParams(webWidth, webHeight);
			((FrameLayout.LayoutParams) webLayoutParams).gravity = 0;
			((FrameLayout.LayoutParams) webLayoutParams).setMargins(left, top, 0, 0);
		}
		else if (AdManager.getAdContainer() instanceof AbsoluteLayout)
			webLayoutParams = new AbsoluteLayout.LayoutParams(webWidth, webHeight, left, top);

	} // updateLayoutParams()

	/**
	 * Builds and attaches the banner view on the first call that finds an ad container; later
	 * calls re-apply the layout params. loadBanner must have set viewabilitySdk first, because
	 * equals is called on it.
	 */
	static void createWebView()
	{
		if (!isSetUp)
		{
			// Returning before isSetUp is set lets a later call retry once a container exists.
			if (AdManager.getAdContainer() == null)
				return;

			webView = new WebView(AppContext.getContext());
			webView.setVisibility(View.GONE);

			// Near-transparent white background, with alpha 1.
			webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setUseWideViewPort(false);

			if ( ProxyConfig.getSystemProxyHosts() != null )
				ProxyConfig.applyProxy(webView);

			// let ads load HTTP content
			if (Build.VERSION.SDK_INT >= 21)
			    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

			webView.setOnTouchListener(new TouchMoveListener());

			// Software layer type is requested through reflection; any failure leaves the default
			// rendering.
			try
			{
				Class<?> paintClass = Class.forName("android.graphics.Paint");

				Class<?> viewClass = Class.forName("android.webkit.WebView");
				Method m2 = viewClass.getDeclaredMethod("setLayerType", new Class[] { int.class, paintClass });
                if(!m2.isAccessible()) m2.setAccessible(true);
				m2.invoke(webView, new Object[] { new Integer(View.LAYER_TYPE_SOFTWARE), null });
			}
			catch( Exception e )
			{
			}

			// From API 17, media may play without a user gesture; a reflection failure is ignored.
			if(Build.VERSION.SDK_INT >= 17)
			{
				try
				{
					Class<?> settingsClass = Class.forName("android.webkit.WebSettings");
					Method method = settingsClass.getDeclaredMethod("setMediaPlaybackRequiresUserGesture", new Class[] { boolean.class });
                    if(!method.isAccessible())  method.setAccessible(true);
					method.invoke(webView.getSettings(), new Object[] { false });
				}
				catch( Exception e )
				{
				}
			}

			AdWebViewClient client = new AdWebViewClient(AdWebViewClient.TYPE_BANNER);
			webView.setWebViewClient(client);

			// Force-external mode enables popup windows, handled by an AdChromeClient that shares
			// the page client.
			if (programmaticConfig.isForceExternal()) {
				webView.getSettings().setSupportMultipleWindows(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

				webView.setWebChromeClient(new AdChromeClient(client, webView));

			}

			if (!TextUtils.isEmpty(programmaticConfig.userAgent)) {
				webView.getSettings().setUserAgentString(programmaticConfig.userAgent);
			}

			// The layout params must exist before addView below uses them.
			updateLayoutParams();
            if (viewabilitySdk.equals("moat")) {

	            moatTracker = BridgeProvider.forActivity(AppContext.getActivity()).createBridge(webView);
	            moatTracker.start();
            }

            if (viewabilitySdk.equals("avid")) {
                final AdsListener avidListener = new AdsListener(
                        AdManager.getVersion()
                );
	            if (containsVideo) {
		            avidSession = AdSession.createVideoSession(
				                AppContext.getContext(),
				                avidListener
		            );
	            } else {
		            avidSession = AdSession.createDisplaySession(
				                AppContext.getContext(),
				                avidListener
		            );
	            }

                avidSession.registerView(webView, AppContext.getActivity());
            }
			// Programmatic ads start at scale 1 and override the earlier
			// setUseWideViewPort(false).
			if (programmaticConfig.programmaticEnabled) {
    			webView.setInitialScale(1);
			webView.getSettings().setUseWideViewPort(true);
			}
			AdManager.getAdContainer().addView(webView, webLayoutParams);

			isSetUp = true;

		}

		else
		{
            if(webView != null)
            {
                updateLayoutParams(); // for landscape - portrait changes
                webView.setLayoutParams(webLayoutParams);
            }
		}
	} // createWebView

	/**
	 * Ignored when bannerState is 1. The SDK name and video flag are stored before the loader is
	 * posted, because createWebView reads them.
	 */
	public static void loadBanner(String data, String main_url, String viewabilitySdk, boolean containsVideo)
	{
		if (AdManager.bannerState == 1)
			return;
		BannerAd.viewabilitySdk = viewabilitySdk;
		BannerAd.containsVideo = containsVideo;

		if (AdManager.getAdContainer() != null)
			AdManager.getAdContainer().post(new CachedPageLoader(main_url, data));
	}

    /**
     * Malformed JSON leaves the ids untouched and sends no event. finishLoadingDate records only
     * the first successful load.
     */
    public static void loadAdJson(String ad_json) {

        AdConfig2 config2 = new AdConfig2();
        JSONObject banner_json = null;
        try {
            banner_json = new JSONObject(ad_json);
        }
        catch(JSONException e) {
        }

        if(banner_json != null)
        {
            if(finishLoadingDate == null)
            {
                finishLoadingDate = AdUtils.currentTimestamp();
            }


            // If no click was tracked for the previous creative, an extra event is sent with its
            // ids and elapsed seconds before they are overwritten. A creativeId of -1 means
            // nothing was loaded yet, so no event is sent.
            if(!playTracked && creativeId >=0 ) {
                config2.timeoutSeconds = 165062;
                config2.retryCount = 165065;
                config2.priority = ButtonIds.ID_NONE;
                config2.requestedHeight = creativeId;
                config2.startDelay = campaignId;
                config2.closeDelay = locationId;
                config2.requestedWidth = 182344;
                config2.rewardValue = "0";
		        config2.clickCount = (int) ((System.currentTimeMillis() - loadTime) / 1000); // time elapsed from load to next load
				    playTracked = false;
                AdManager.trackEvent(config2);
            }
            // Missing keys default to -1, which skips the extra event on the next load.
            creativeId = banner_json.optInt("creative_id", -1);
            campaignId = banner_json.optInt("campaign_id", -1);
            locationId = banner_json.optInt("location_id", -1);

            // Resetting the timer and playTracked starts a fresh cycle; the load event itself
            // reports 0 seconds.
            loadTime = System.currentTimeMillis();
	    playTracked = false;
            //track
            config2.timeoutSeconds = 165062;
            config2.retryCount = 165063;
            config2.priority = ButtonIds.ID_NONE;
            config2.requestedHeight = creativeId;
            config2.startDelay = campaignId;
            config2.closeDelay = locationId;
            config2.requestedWidth = 182344;
            config2.rewardValue = "0";
            config2.clickCount = 0;
            AdManager.trackEvent(config2);
        }
    }

	/**
	 * Does nothing until createWebView has set the view up.
	 */
	public static void pause()
	{
		if (isSetUp)
			AdManager.getAdContainer().post(new PauseWebViewTask());
	}

	/**
	 * Each clear helper ignores its argument, nulls its matching static field and returns null.
	 */
	static AdSession clearAvidSession(AdSession session)
	{
		avidSession = null;
		return null;
	}

	static WebView clearWebViewHandle(WebView view)
	{
		webView = null;
		return null;
	}

	static ViewGroup.LayoutParams clearCloseHandler(ViewGroup.LayoutParams params)
	{
		webLayoutParams = null;
		return null;
	}

	/**
	 * setBusy writes isSetUp and setReady writes playTracked; each returns the value passed in.
	 */
	static boolean setBusy(boolean value)
	{
		isSetUp = value;
		return value;
	}

	static boolean setReady(boolean value)
	{
		playTracked = value;
		return value;
	}

	/**
	 * A banner that did not load in time is torn down without a close event; the next show builds
	 * a new web view.
	 */
	static void abortLoading()
	{
		// Does nothing when there is no ad container.
		if (AdManager.getAdContainer() != null)
			AdManager.getAdContainer().post(new WebViewDestroyer());
	}
}
