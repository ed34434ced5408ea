/*
 * Shows an HTML full-screen ad in an Android activity and reports its lifecycle through
 * AdManager.trackEvent. show stores the HTML, base URL and options in static fields and starts a
 * FinishWaitThread. onCreate then calls setup, which builds a FrameLayout holding a
 * JavaScript-enabled WebView; onCreate loads the stored content into it and clears the stored
 * copy. All state is static and shared between the activity instance, the tasks posted to the ad
 * container and the JSInterface bridge that page script calls. setup must run while htmlContent is
 * still set, and its isSetUp guard keeps it from building twice until resetSetUp clears the flag.
 */
package com.solsatra.glads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solsatra.android.wrapper.AppContext;
import com.solsatra.android.wrapper.SystemUiHelper;
import com.adverification.sdk.library.core.session.AdSession;
import com.adverification.sdk.library.core.session.AdsListener;
import com.ixdenor.bridge.Bridge;
import com.ixdenor.bridge.BridgeProvider;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GLAdFullScreen extends Activity {
	/**
	 * 1 when the ad JSON's "ad" field is "video", otherwise 0; every tracked event uses it to
	 * choose between its two requestedWidth codes.
	 */
	private static int videoFlag;
	/**
	 * Set by reportClosed and cleared in onCreate; onPause sends its own back event only while
	 * this is false, so a close that was already reported is not reported again as a back press.
	 */
	static boolean eventSent;
    private static Bridge moatTracker;
    public static Date createTime;
    public static Date readyTime;
    /**
     * Written only while null, both here and by MRAIDFullScreen, so whichever ad path finishes
     * loading first keeps its timestamp.
     */
    public static Date finishLoadTime;
    public static String bannerTag;
    public static String adUnitTag;
    public static String sessionTag;

    /**
     * Static so that posted tasks and the JS bridge can reach the views; the clear* helpers below
     * null them.
     */
    static WebView webView = null;
    static FrameLayout fullScreenContainer = null;
    static RelativeLayout videoContainer;
    static VideoView videoView;

    static ViewGroup.LayoutParams webLayoutParams = null;
    static AdSession avidSession = null;
    /**
     * Guards setup so that the view tree is built once per showing.
     */
    static boolean isSetUp = false;
    static boolean isVideoPlaying = false;
    /**
     * Set from page script through checkBackPressed; while true, the back key is forwarded to the
     * page's onBackPressed() instead of restarting ads.
     */
    static boolean jsBackHandler = false;
    /**
     * Set by requestReload and consumed by waitAndScheduleCleanup, so one reload suppresses
     * exactly one delayed cleanup; onCreate also clears it.
     */
    protected static boolean pendingReload = false;
    public static boolean isPaused = false;
    public static boolean isClosing = false;
    public static boolean isSkippable = false;
    
    public static String baseUrl = null;

    /**
     * Set when the ad JSON arrives; events report whole seconds since then, e.g. 7,500 ms later
     * gives clickCount 7.
     */
    static long showStartMillis = 0;

    /**
     * -1 means no creative id has been parsed; every report method sends nothing in that case.
     */
    public static int creativeId = -1;
    private static int campaignId = -1;
    private static int locationId = -1;

    private static String viewabilitySdk = null;
    private static boolean containsVideo  = false;
    static long startTime = 0;
    /**
     * True between onCreate and onDestroy; setup and closeFullScreen use it to choose between the
     * activity and the shared ad container.
     */
    static boolean isRunning = false;
    
    /**
     * Per instance: records that a focus loss, not onPause, paused the page, so onResumeActive is
     * sent only to undo that pause.
     */
    private boolean pausedByFocusLoss = false;
    static Activity activity = null;
    /**
     * Incremented on each onPause.
     */
    static int pauseCount = 0;
    
    public static ProgrammaticConfig adConfig = new ProgrammaticConfig();

	/**
	 * Set when onCreate finds no HTML to show and finishes at once.
	 */
	static boolean closeRequested = false;
	
    /**
     * Handed from show to onCreate, which nulls both after loading; an onCreate without a fresh
     * show therefore finishes immediately.
     */
    static String htmlContent = null;
    static String contentUrl = null;
    /**
     * Stored by show; onCreate takes the orientation from the "landscape" intent extra instead.
     */
    static boolean isLandscape = false;
    
    static {
		AtomicBoolean atomicBoolean = new AtomicBoolean(false);
	}

    /**
     * Reports a play-button event with the seconds on screen and marks eventSent, so the following
     * onPause does not also report a back press.
     */
    static void reportClosed() {
    	if (creativeId != -1) {
        	AdConfig2 event = new AdConfig2();
        	event.timeoutSeconds = 165062;
        	event.retryCount = 165064;
        	event.priority = ButtonIds.ID_PLAY;
     		event.requestedHeight = creativeId;
     		event.startDelay = campaignId;
     		event.closeDelay = locationId;
     		event.requestedWidth = videoFlag == 1 ? 182346 : 182345;
     		event.rewardValue = "0";
     		// Integer division truncates, e.g. showStartMillis 10,000 and now 14,999 gives 4
     		// seconds.
     		event.clickCount = (int) ((System.currentTimeMillis() - showStartMillis) / 1000);
     		AdManager.trackEvent(event);
     		eventSent = true;
    	}
    }

    // Waits until the ad manager is idle, then schedules the cleanup unless a reload already took care of it
    static void waitAndScheduleCleanup() {
        isClosing = false;
        // Blocks the calling thread, polling every 10 ms; an interrupt is swallowed and polling
        // continues.
        while (AdManager.isProcessing) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        if (pendingReload) {
            pendingReload = false;
        } else {
            // Cleanup runs on the container's thread 100 ms later.
            AdManager.getAdContainer().postDelayed(new DeviceAwareCleanupTask(), 100L);
        }
    }

    /**
     * Sets the flag before posting CleanupTask, so the next waitAndScheduleCleanup skips its own
     * cleanup.
     */
    static void requestReload(){
    	pendingReload = true;
    	AdManager.getAdContainer().post(new CleanupTask());
	}

    /**
     * With any view present, cleanup is posted to the container's thread; with no views, only a
     * running activity is finished, and otherwise nothing happens.
     */
    static void closeFullScreen() {
        if(webView != null || videoView != null){
        	AdManager.getAdContainer().post(new DeviceAwareCleanupTask());
        }
        else{
        	if (isRunning) {
        		activity.finish();
        	}
        }
    }

    static void reportDismissed() {
    	if (creativeId != -1) {
        	AdConfig2 event = new AdConfig2();
        	event.timeoutSeconds = 165062;
        	// Uses 165064 only when the ad is skippable and no close is in progress, and 165065
        	// otherwise.
        	event.retryCount = (isSkippable && !isClosing) ? 165064 : 165065;
        	event.priority = ButtonIds.ID_CLOSE;
     		event.requestedHeight = creativeId;
     		event.startDelay = campaignId;
     		event.closeDelay = locationId;
     		event.requestedWidth = videoFlag == 1 ? 182346 : 182345;
     		event.rewardValue = "0";
     		event.clickCount = (int) ((System.currentTimeMillis() - showStartMillis) / 1000);
     		AdManager.trackEvent(event);
    	}
    }
    
    /**
     * Same fields as the other reports but with its own retryCount code and no button.
     */
    static void reportViewEvent() {
        if(creativeId !=-1) {
        	AdConfig2 event = new AdConfig2();
	         event.timeoutSeconds = 165062;
	         event.retryCount = 226049;
	         event.priority = ButtonIds.ID_NONE;
	         event.requestedHeight = creativeId;
	         event.startDelay = campaignId;
	         event.closeDelay = locationId;
	         event.requestedWidth = videoFlag == 1 ? 182346 : 182345;
	         event.rewardValue = "0";
	         event.clickCount = (int) ((System.currentTimeMillis() - showStartMillis) / 1000);
	         AdManager.trackEvent(event);
        }
    }

    /**
     * True for every state except 2; any exception while reading the state yields false.
     */
    static boolean isAvailable() {
        try {
            return AdManager.fullScreenAdState != 2;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ignores its argument, clears the static container and always returns null;
     * clearLayoutParams, clearWebView and clearAvidSession follow the same pattern.
     */
    static FrameLayout clearContainer(FrameLayout layout) {
        fullScreenContainer = null;
        return null;
    }

    /**
     * Ignored while fullScreenAdState is 1, and does nothing without an ad container; otherwise it
     * stores the content for onCreate and setup before starting the wait thread.
     */
    static void show(final String html, String url, boolean isLandscape, final String selectedBaseUrl, final String creative, String viewabilitySdk, boolean containsVideo) {
      
        new StringBuilder("show fullscreen ad was called for location:").append(url).append(" with landscape:").append(isLandscape);
        
        if (AdManager.fullScreenAdState == 1) {
            return;
        }
        if (AdManager.getAdContainer() != null) {
        	htmlContent = html;
        	// An empty value later makes onCreate load htmlContent directly; any other value is
        	// resolved to a cached URI.
        	contentUrl = selectedBaseUrl;
        	GLAdFullScreen.isLandscape = isLandscape;
            GLAdFullScreen.viewabilitySdk = viewabilitySdk;
            GLAdFullScreen.containsVideo = containsVideo;
            FinishWaitThread thread = new FinishWaitThread();
            thread.start();
        }        
    }

    static ViewGroup.LayoutParams clearLayoutParams(ViewGroup.LayoutParams params) {
        webLayoutParams = null;
        return null;
    }

    static WebView clearWebView(WebView view) {
        webView = null;
        return null;
    }

    static AdSession clearAvidSession(AdSession session) {
        avidSession = null;
        return null;
    }

    static void startWebViewThread(WebView view) {
        new WebViewResumeThread(view).start();
    }

    /**
     * Parses the ad JSON into the tracking ids; invalid JSON leaves every id and flag unchanged.
     * For {"creative_id":5,"ad":"video"} it sets creativeId 5, campaignId -1, locationId -1,
     * videoFlag 1, and tracks an event with clickCount 0.
     */
    static void loadAdJson(final String json) {	
    	AdConfig2 event = new AdConfig2();

    	JSONObject jsonObject = null;
    	try {
    		jsonObject = new JSONObject(json);
    	} catch (JSONException e) {
    		
    	}

    	if (jsonObject != null) {
    		creativeId = jsonObject.optInt("creative_id", -1);
    		campaignId = jsonObject.optInt("campaign_id", -1);
    		locationId = jsonObject.optInt("location_id", -1);
    		String ad = jsonObject.optString("ad", "");
    		if (ad.equals("video")) {
    			videoFlag = 1;
    		}
    		else {
    			videoFlag = 0;
    		}
    		// Resetting here makes all later on-screen times count from when the JSON arrived, not
    		// from show.
    		showStartMillis = System.currentTimeMillis();
            if (finishLoadTime == null) {
                finishLoadTime = AdUtils.currentTimestamp();
                new StringBuilder(" timeFinishLoading from GLAdFullScreen : ").append(finishLoadTime);
            }
    		// Without a creative_id nothing is tracked here, and the later reports also stay
    		// silent.
    		if (creativeId != -1) {
    			event.timeoutSeconds = 165062;
    			event.retryCount = 165063;
    			event.priority = ButtonIds.ID_NONE;
    			event.requestedHeight = creativeId;
    			event.startDelay = campaignId;
    			event.closeDelay = locationId;
    			event.requestedWidth = videoFlag == 1 ? 182346 : 182345;
    			event.clickCount = 0;
    			event.rewardValue = "0";
    			AdManager.trackEvent(event);
    		}
    	}
    }

    static Bitmap loadBitmapUnused(final String url) {
    	return null;
    }

    /**
     * Ignores the argument, clears eventSent and always returns false.
     */
    static boolean resetEventSent(boolean value) {
        eventSent = false;
        return false;
    }

    static boolean resetSetUp(boolean value) {
        isSetUp = false;
        return false;
    }

    /**
     * Three paths: a playing video is torn down by JSInterface; otherwise a page that registered a
     * back handler gets onBackPressed(); otherwise ads are restarted.
     */
    static void handleBackKey() {
        if (!isVideoPlaying) {
            if (jsBackHandler && webView != null) {
                try {
                	webView.loadUrl("javascript:onBackPressed()");
                }
                catch (Exception e) {
                    new StringBuilder("Exception handleBackKey : ").append(e.getMessage());
                }
            }
            else {
            	AdManager.restartAds(false, false);
            }
        }
        else {
            JSInterface.handleBackKey();
        }
    }

    
    /**
     * super is not called, so the default finish on back does not happen here.
     */
    @Override
    public void onBackPressed() {
        handleBackKey();
    }

    @SuppressLint("NewApi")
	static void setup() {
    	Activity current = null;
        if (isSetUp) {
            return;
        }
        if (isRunning) {
        	current = activity;
        }
        else {
            current = (Activity) AppContext.getContext();
        }
        if (AdManager.getAdContainer() == null ) {
            return;
        }
        fullScreenContainer = new FrameLayout(current);
        // Black behind markup containing a video element, transparent otherwise.
        if (htmlContent.contains("</video>")) {
            fullScreenContainer.setBackgroundColor(Color.BLACK);
        }
        else {
            fullScreenContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        // The container becomes the activity's content when the activity is running; otherwise it
        // is added to the ad container at MATCH_PARENT in both directions.
        if (isRunning) {
        	activity.setContentView(fullScreenContainer);
        }
        else {
            AdManager.getAdContainer().addView(fullScreenContainer, -1, -1);
        }
        webView = new WebView(current);
        // Starts hidden; nothing in this method makes it visible.
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setOnTouchListener(new TouchDebounceListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadWithOverviewMode(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Invoked through reflection behind a version check; any failure is swallowed and
                // setup continues.
                Method setMediaPlaybackRequiresUserGesture = Class.forName("android.webkit.WebSettings").getDeclaredMethod("setMediaPlaybackRequiresUserGesture", Boolean.TYPE);
                if (!setMediaPlaybackRequiresUserGesture.isAccessible()) {
                    setMediaPlaybackRequiresUserGesture.setAccessible(true);
                }
                setMediaPlaybackRequiresUserGesture.invoke(webView.getSettings(), false);
            }
            catch (Exception e) {
                new StringBuilder("setMediaPlaybackRequiresUserGesture exception:").append(e.toString());
            }
        }
        FullScreenPageClient pageClient = new FullScreenPageClient(AdWebViewClient.TYPE_FULLSCREEN);
        webView.setWebViewClient(pageClient);
        // With forced external opening, the page may open new windows, and ConsoleWebChromeClient
        // gets the page client to handle them.
        if (adConfig.isForceExternal()) {
        	webView.getSettings().setSupportMultipleWindows(true);
        	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebChromeClient(new ConsoleWebChromeClient(pageClient, webView));
        } else {
            webView.setWebChromeClient(new ConsoleLogClient());
        }
        if (!TextUtils.isEmpty(adConfig.userAgent)) {
            webView.getSettings().setUserAgentString(adConfig.userAgent);
        } 
        // Exposed to page script as "Android", so the page calls Android.playVideo and
        // Android.checkBackPressed.
        webView.addJavascriptInterface(new JSInterface(current, fullScreenContainer), "Android");
        WindowManager activityWindow = (WindowManager) current.getSystemService("window");
        Display display = activityWindow.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        
        webLayoutParams = new ViewGroup.LayoutParams(-1, -1);

       // viewabilitySdk must be non-null here; its value picks which viewability tracker, if any,
       // is attached to the WebView.
       if(viewabilitySdk.equals("moat")) {
           moatTracker = BridgeProvider.forActivity(current).createBridge(webView);
           moatTracker.start();
       }

       if (viewabilitySdk.equals("avid")) {
          
           final AdsListener adsListener = new AdsListener(AdManager.getVersion());
           // containsVideo chooses a video session instead of a display session.
           if (!containsVideo) {
               avidSession = AdSession.createDisplaySession(current.getApplicationContext(), adsListener);
           } else {
               avidSession = AdSession.createVideoSession(current.getApplicationContext(), adsListener);
           }
           avidSession.registerView(webView, current);
       }


        fullScreenContainer.addView(webView, webLayoutParams);

        // Set only after a full build, so an early return leaves it false and a later call
        // retries.
        isSetUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MIDlet.otherActivityState is 1 while this activity exists and 2 after onDestroy.
        javax.microedition.midlet.MIDlet.otherActivityState = 1;
        isRunning = true;
        pendingReload = false;
        activity = this;
        javax.microedition.midlet.MIDlet.adActivityShowing = true;
        
        Intent intent = this.getIntent();
        if (htmlContent == null) {
        	closeRequested = true;
        	finish();
        	return;
        }
        else {
	    	// The orientation comes from the intent extra, defaulting to portrait.
	    	if (intent.getBooleanExtra("landscape", false)) { 
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  
	        }
	        else {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    	}
            setup();
        }
        
        // Cleared for each showing, so onPause can report one back event for it.
        eventSent = false;
        adConfig.markTouch();
        // An empty contentUrl means inline HTML loaded against baseUrl; anything else is looked up
        // in the full-screen cache.
        if("".equals(contentUrl)) {

            webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);
        }
        else {       

            String fsUri = AdUtils.getCachedUri(AdConfig.FULLSCREEN, contentUrl);
            new StringBuilder("cache fullscreen URI : ").append(fsUri);
            webView.loadUrl(fsUri);
        }
        // Cleared after loading, so a recreated activity does not show the same content again.
        htmlContent = null;
        contentUrl = null;
    }

    @Override
    protected void onDestroy() {
    	isRunning = false;
        activity = null;
        javax.microedition.midlet.MIDlet.otherActivityState = 2;

        super.onDestroy();

        new ResetFlagThread(this).start();
    }

    @Override
    protected void onPause() {
        isPaused = true;
        pauseCount++;
        
        if (AdManager.fullScreenAdState == 1) {
            if(!eventSent && creativeId !=-1) {
            	AdConfig2 event = new AdConfig2();
        		event.timeoutSeconds = 165062;
        		event.retryCount = 165064;
        		event.priority = ButtonIds.ID_BACK;
        		event.requestedHeight = creativeId;
        		event.startDelay = campaignId;
        		event.closeDelay = locationId;
        		event.requestedWidth = videoFlag == 1 ? 182346 : 182345;
        		event.rewardValue = "0";
        		event.clickCount = (int) ((System.currentTimeMillis() - showStartMillis) / 1000);
        		AdManager.trackEvent(event);
            }
            
            if(isVideoPlaying && videoView != null) {
                try {
                    videoView.suspend();
                }
                catch(Exception ignored) {

                }
            }
            if(webView != null) {
                AdManager.getAdContainer().post(new PauseWebViewTask2());
            }
        }
    	
        super.onPause();
        SystemUiHelper.refresh(this);
    }

    @Override
    protected void onResume() {
        isPaused = false;
        if (AdManager.fullScreenAdState == 1) {
            KeyguardWaitThread thread = new KeyguardWaitThread();
            thread.start();
        }
        SystemUiHelper.refresh(this);
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (webView == null ) {
                return;
            }
            if (hasFocus) {
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    webView.loadUrl("javascript:onResumeActive()");
                }
                SystemUiHelper.onFocusGained(this);
            } else {
                if (!isPaused) {
                    pausedByFocusLoss = true;
                    webView.loadUrl("javascript:onPauseActive()");
                }
                SystemUiHelper.refresh(this);
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Runs once no earlier close is pending: the activity is launched on the container's thread.
     */
    static void finishFullScreen() {
        AdManager.getAdContainer().post(new LaunchFullScreenTask());
    }

    /**
     * Bridge called from page script; callbackName is static so that playVideo and handleBackKey
     * share it.
     */
    static class JSInterface
    {
        Context context;
        private static String callbackName;
    
        static {
            JSInterface.callbackName = null;
        }
    
        JSInterface(final Context context, final ViewGroup viewGroup) {
            this.context = context;
        }
    
        /**
         * Acts only while a video plays: it stops playback and removes the video views before
         * calling the page callback, e.g. callbackName "done" yields javascript:done().
         */
        public static void handleBackKey() {
            if (GLAdFullScreen.isVideoPlaying) {
                GLAdFullScreen.isVideoPlaying = false;
                GLAdFullScreen.videoView.stopPlayback();
                GLAdFullScreen.videoView = null;
                GLAdFullScreen.videoContainer.removeAllViews();
                GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
                GLAdFullScreen.videoContainer = null;
                GLAdFullScreen.webView.loadUrl("javascript:" + JSInterface.callbackName + "()");
            }
        }
    
        @JavascriptInterface
        public void checkBackPressed(final String msg) {
            new StringBuilder("checkBackPressed ").append(msg);
            if (msg != null && msg.equals("true")) {
                GLAdFullScreen.jsBackHandler = true;
                return;
            }
            GLAdFullScreen.jsBackHandler = false;
        }
    
        @JavascriptInterface
        public void playVideo(final String videoPath, final String videoPathHd, final String callbackName, final String imagePath) {
            if (GLAdFullScreen.isVideoPlaying) {
                return;
            }
            JSInterface.callbackName = callbackName;
            Bitmap thumbnail = GLAdFullScreen.loadBitmapUnused(imagePath);
            ((Activity)this.context).runOnUiThread(new VideoPlayerSetupTask(this, videoPath, callbackName, videoPathHd, thumbnail));
        }
    }
}
