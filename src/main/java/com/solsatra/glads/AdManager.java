/*
 * Static ad controller that keeps process-wide banner and fullscreen state, builds the device and
 * player query string sent with ad requests, posts those requests over HTTP and reports timing and
 * audio events to the tracking SDK. The show calls run only from state 2, which is idle: they move
 * the state to 0 and start a loader thread. reinitAds and restartAds cancel a load by setting the
 * blocked flags and returning the state to 2. When no online ad arrives, missHotspot and
 * missInterstitial fall back to stored HTML. The times stamped by startLoadingTracking and
 * stopLoadingTracking feed the durations that trackEvent reports.
 */
package com.solsatra.glads;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solsatra.sdk.tracking.TrackingSdk;
import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.android.wrapper.NativeUtils;
import com.solsatra.glads.debug.DebugFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one class-wide ad session exists per process. Static fields
 * initialise in declaration order, which the timeout fields below depend on.
 */
public class AdManager {
	public static boolean isAvailable() { return false; }

	/**
	 * Reads "banner.to" from the glads config and returns it as an int. A missing value or a parse
	 * failure falls back to defaultBannerTimeout. For example "15" gives 15, while "abc" throws
	 * inside the try and gives 10.
	 */
	private static int loadBannerTimeout() {
	    String readConfig = AdUtils.readConfig("glads", "banner.to");
	    if (readConfig != null) {
	        try {
	            int parseInt = Integer.parseInt(readConfig);
	            new StringBuilder("getBannerTimeoutValue (from file): ").append(parseInt);
	            return parseInt;
	        } catch (Exception e) {
	            // Fall through to default
	        }
	    }
	    new StringBuilder("getBannerTimeoutValue (fallback): ").append(defaultBannerTimeout);
	    return defaultBannerTimeout;
	}

	/**
	 * Same scheme as loadBannerTimeout but with the key "interstitial.to", falling back to
	 * defaultInterstitialTimeout (8) when the value is missing or does not parse.
	 */
	private static int loadInterstitialTimeout() {
	    String readConfig = AdUtils.readConfig("glads", "interstitial.to");
	    if (readConfig != null) {
	        try {
	            int parseInt = Integer.parseInt(readConfig);
	            new StringBuilder("getInterstitialTimeoutValue: (from file)").append(parseInt);
	            return parseInt;
	        } catch (Exception e) {
	            // Fall through to default
	        }
	    }
	    new StringBuilder("getInterstitialTimeoutValue (fallback): ").append(defaultInterstitialTimeout);
	    return defaultInterstitialTimeout;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A null network
	 * info gives false, and so does any exception thrown during the lookup.
	 */
	static boolean isNetworkConnected() {
	    try {
	        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        if (info != null && info.isConnected()) {
	            return true;
	        }
	    } catch (Exception e) {
	        return false;
	    }
	    return false;
	}

	/**
	 * Estimates the physical diagonal from the pixel size divided by dpi, truncated to whole
	 * inches. For example, 1280x800 at 213 dpi gives about 6.01 and 3.76 inches, so sqrt(50.2) is
	 * about 7.09, which truncates to 7, and 7 >= 6 means tablet. A 5.9-inch diagonal truncates to
	 * 5 and counts as a phone.
	 */
	public static boolean isTablet() {
	    WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    display.getMetrics(displaymetrics);
	    float xdpi = displaymetrics.xdpi;
	    float ydpi = displaymetrics.ydpi;
	    float wPx = display.getWidth();
	    float hPx = display.getHeight();
	    float dx = wPx / xdpi;
	    float dy = hPx / ydpi;
	    int diagonalInches = (int) Math.sqrt(dx * dx + dy * dy);
	    return diagonalInches >= 6;
	}

	/**
	 * Checks only the shorter side in pixels, and the comparison is strict. 1920x1080 gives 1080
	 * and is HD, while 1280x800 gives 800 and is not.
	 */
	public static boolean isHd() {
	    WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    float minDim = Math.min((float) display.getWidth(), (float) display.getHeight());
	    return minDim > 800.0f;
	}

	/**
	 * Substituted for the VERSION token in buildQueryString.
	 */
	private static String version = "";
	public static String getVersion() { return version; }

	/**
	 * Player and account identifiers. buildQueryString substitutes each one for its matching
	 * uppercase token in baseQueryParams, and an empty value leaves that parameter empty.
	 */
	private static String gameFrom = "";
	private static int languageIndex = 0;
	private static String anonymousAccount = "";
	private static String facebookId = "";
	private static String gliveUsername = "";
	private static String facebookAccessToken = "";
	private static String gameCenterUid = "";
	private static String clientId = "";
	private static String dataCenter = "";
	private static String googlePlusId = "";
	/**
	 * Holds whatever init received as serverUrl and is read back through getExtraParams.
	 */
	static String extraParams = "";
	private static ViewGroup adContainer = null;

	/**
	 * Returns "" instead of null, for example after init(container, null).
	 */
	public static String getExtraParams() {
		if (extraParams != null)
			return extraParams;
		return "";
	}

	public static ViewGroup getAdContainer() { return adContainer; }

	/**
	 * Ads are shown in container, and requested from serverUrl (a setting; the query strings are
	 * appended to it).
	 */
	public static void init(ViewGroup container, String serverUrl) {
	    adContainer = container;
	    extraParams = serverUrl;
	}

	/**
	 * Closes any fullscreen ad through restartAds. With trackClose true, a fullscreen that was not
	 * idle is reported as CANCELLED.
	 */
	public static void refreshAds() { restartAds(false, true); }

	private static String userAgent = "";
	private static android.support.v4.app.ac fragmentSlot1 = null;
	private static android.support.v4.app.ac fragmentSlot2 = null;
	private static android.support.v4.app.ac fragmentSlot3 = null;
	private static android.support.v4.app.ac fragmentSlot4 = null;
	private static android.support.v4.app.ac fragmentSlot5 = null;
	private static android.support.v4.app.ac fragmentSlot6 = null;
	private static android.support.v4.app.ac fragmentSlot7 = null;
	private static android.support.v4.app.ac fragmentSlot8 = null;
	private static android.support.v4.app.ac fragmentSlot9 = null;
	private static android.support.v4.app.ac fragmentSlot10 = null;

	/**
	 * Starts at 2 (idle), so the first showFullScreenAd passes its idle check.
	 */
	static int fullScreenAdState = 2;

	public static void onAdsReset() {}

	/**
	 * Starts at 2 (idle), so the first showBanner starts a load.
	 */
	static int bannerState = 2;

	/**
	 * buildQueryString fills each uppercase token with String.replace, which replaces every
	 * occurrence. Values inserted by earlier replacements are scanned by later ones, so the
	 * replacement order matters. If googlePlusId is empty, the literal GOOGLE_PLUS_ID stays in the
	 * result.
	 */
	private static String baseQueryParams = "game=FROM&os=android&device_country=COUNTRY&device_lang=DV_LG&game_lang=LANG&udid=UDIDPHONE&game_ver=VERSION&device_model=DEVICE_MDL&firmware=FIRMWARE_D&jb=JAILBRAKE&anonymous=ANONYMOUS_ACCOUNT&fbid=FACEBOOK_ID&facebook_access_token=FACEBOOK_ACCESS_TOKEN_GAME&gliveusername=GLIVE_USERNAME&gcid=GAMECENTER_UID&clientid=CLIENT_ID&data_center=DATA_CENTER_GAME&width=DVC_PIXEL_WIDTH&height=DVC_PIXEL_HEIGHT&google_adid=GOOGLE_AD_ID&google_plusid=GOOGLE_PLUS_ID&google_optout=GOOGLE_OPT_OUT&hdidfv=D_HDIDFV&androidid=D_ANDROIDID&device_date=DEV_DATE&adult_content=USER_ADULT_CONTENT&user_age=CURRENT_USER_AGE&vast=1&mraid=1&nt=NETWORK_TYPE&igb=USE_IGB";
	/**
	 * ENC_DATA is replaced by the Base64 form of the whole query string, giving
	 * "enc=1&data=<base64>".
	 */
	private static String encPayloadTemplate = "enc=1&data=ENC_DATA";
	static String bannerQuery = "?ad=banner&location=LOCATION";
	/**
	 * postData's fail-location check matches this shape, where "&notifyrd=1" follows the location.
	 * checkFullscreenQuery has no notifyrd, so check requests never get the substituted failure
	 * answer.
	 */
	static String fullscreenQuery = "?ad=fullscreen&location=LOCATION&notifyrd=1";
	/**
	 * The offline queries carry no location, so neither location pattern in postData matches them.
	 */
	private static String offlineBannerQuery = "?ad=banner&offline=1&timeoutvalue=1";
	private static String offlineFullscreenQuery = "?ad=fullscreen&offline=1&timeoutvalue=1";
	static String checkFullscreenQuery = "?ad=fullscreen&location=LOCATION&check=2";
	/**
	 * The two defaults must be declared above bannerTimeout and interstitialTimeout. Their loaders
	 * run during static initialisation and would otherwise read 0.
	 */
	private static int defaultBannerTimeout = 10;
	private static int defaultInterstitialTimeout = 8;
	/**
	 * Computed once at class load, so later edits to the config file have no effect on these
	 * values.
	 */
	static int bannerTimeout = loadBannerTimeout();
	static int interstitialTimeout = loadInterstitialTimeout();
	private static int zeroCounter = 0;
	/**
	 * buildQueryString uses it as a 1-based index into EnumSwitchMap.switchMap.
	 */
	private static int genderSetting = AdMode.MODE_ONE;
	private static String tags = "";
	private static String gdid = "";
	private static String ggi = "";
	/**
	 * When false, trackEvent still sends event ids 165062 and 209296 but drops every other id.
	 */
	public static boolean trackingEnabled = false;
	/**
	 * Cached file names and save flags. resume fills them from glads.cfg and resets them when that
	 * file is missing or empty.
	 */
	static String bannerCachedFile = "";
	static String fullscreenCachedFile = "";
	static boolean saveBanner = false;
	static boolean saveFullscreen = false;
	private static String ucd = "";
	/**
	 * Pairs beginAudioTrack with endAudioTrack, so only one end event is sent after each begin.
	 */
	private static boolean audioFocusHeld = false;

	/**
	 * The native root check runs once at class load, and buildQueryString reports its result as
	 * jb=1 or jb=0.
	 */
	private static boolean isRooted = NativeUtils.CheckRoot();
	private static AtomicBoolean atomicFlagA = new AtomicBoolean(false);
	private static AtomicBoolean atomicFlagB = new AtomicBoolean(false);
	/**
	 * Set by pause and cleared by both resume and setFullscreenReady.
	 */
	public static boolean paused = false;

	private static String hdidfv = "";

	private static boolean flagA = false;
	private static boolean flagB = false;
	/**
	 * Pending markers: 0 means none and 1 means started. retryBanner turns 1 into 2. retryBanner,
	 * startBanner and preloadFullscreen change these under stateLock.
	 */
	static int bannerPending = 0;
	static int fullscreenPending = 0;
	static ReentrantLock stateLock = new ReentrantLock();
	/**
	 * True while a banner response is being fetched; fullscreen cleanup waits for it.
	 */
	static volatile boolean isProcessing = false;

	/**
	 * isProcessing is volatile, so a value written here on one thread is visible to readers on
	 * other threads.
	 */
	static void setBannerLoadInProgress(boolean inProgress) { isProcessing = inProgress; }

	/**
	 * Indexed by languageIndex and substituted for LANG. There are 21 entries, so valid indices
	 * are 0 to 20, and "es" appears at both 4 and 20.
	 */
	static String[] languages = {"en", "de", "fr", "it", "es", "bz", "pt", "jp", "zh", "kr", "ru", "tr", "pl", "cz", "nl", "th", "vi", "ar", "id", "zt", "es",};

	public static void setDebugMode(boolean enable) {}

	private static boolean flagC = false;
	private static boolean flagD = false;
	private static boolean flagE = false;

	/**
	 * Hands the event name to the game bridge queue unchanged.
	 */
	public static void forwardEvent(String eventName) { GameEventBridge.queuePageOpen(eventName); }

	/**
	 * buildQueryString appends the value as "&tags=" only when it is non-empty, and it does not
	 * encode it. In postData a value containing "&" or "=" splits into separate form fields.
	 */
	public static void setTags(String t) {
	    tags = t;
	}

	/**
	 * buildQueryString appends the value as "&gdid=" only when it is non-empty.
	 */
	public static void setGdid(String g) {
	    new StringBuilder("SetUserGDID( ").append(g).append(" )");
	    gdid = g;
	}

	/** The data center the game's services run in, sent as data_center. */
	public static void setDataCenter(String name) {
	    // Substituted for DATA_CENTER_GAME in the query string.
	    dataCenter = name;
	}

	/**
	 * extra is appended right after "&can_pause_music=1", so it needs its own leading "&". The
	 * full query is Base64-encoded into encPayloadTemplate.
	 */
	public static String getGLAdsPayload(String extra) {
	    String qs = buildQueryString(extra);
	    new StringBuilder("GLAds payload: ").append(qs);
	    return encPayloadTemplate.replace("ENC_DATA",
	            com.solsatra.android.wrapper.PayloadEncoder.encodeBase64(qs));
	}

	/**
	 * Controls the gate in trackEvent and whether buildQueryString adds server_tracking_events.
	 */
	public static void setTrackingEnabled(boolean enabled) {
	    new StringBuilder("EnabledTracking is ").append(enabled);
	    trackingEnabled = enabled;
	}

	/**
	 * Only switches DebugFlags verbose mode on or off; no banner field in this class changes.
	 */
	public static void setBannerCaching(boolean enabled) {
	    new StringBuilder("EnableBannerCaching is ").append(enabled);
	    if (enabled) {
	        DebugFlags.enableVerbose();
	    } else {
	        DebugFlags.disableVerbose();
	    }
	}

	/**
	 * Only switches DebugFlags trace mode on or off; no fullscreen field in this class changes.
	 */
	public static void setFullscreenCaching(boolean enabled) {
	    new StringBuilder("EnableFullscreenCaching is ").append(enabled);
	    if (enabled) {
	        DebugFlags.enableTrace();
	    } else {
	        DebugFlags.disableTrace();
	    }
	}

	/**
	 * Same as getGLAdsPayload("").
	 */
	public static String buildPayload() {
	    String qs = buildQueryString("");
	    new StringBuilder("GLAds payload: ").append(qs);
	    return encPayloadTemplate.replace("ENC_DATA",
	            com.solsatra.android.wrapper.PayloadEncoder.encodeBase64(qs));
	}

	/**
	 * An out-of-range index becomes 0, so setLanguage(25) selects "en". Both offline stores
	 * receive the index on every call, even when it has not changed.
	 */
	public static void setLanguage(int index) {
	    if (index < 0 || index >= languages.length) index = 0;
	    OfflineBannerStore.setVariant(index);
	    AdHtmlLoader.setAdIndex(index);
	    if (index != languageIndex) {
	        languageIndex = index;
	    }
	}

	static int getLanguageIndex() { return languageIndex; }

	/**
	 * Moving from 2 to 2 returns without any change. Moving from 1 to 2 reports an empty info
	 * message. Moving from 0 to 2, a load ended, stamps the finish time and sends event 209318
	 * carrying adState. For example, reinitAds during a load sets CANCELLED first, so this event
	 * reports the cancellation.
	 */
	public static void setBannerState(int state) {
	    if (state == 2 && bannerState == 2)
	        return;
	    if (state == 2 && bannerState == 1) {
	        DebugFlags.reportInfo("");
	    }
	    if (bannerState == 0 && state == 2) {
	        try {
	            BannerAd.finishLoadingDate = AdUtils.currentTimestamp();
	            new StringBuilder(" timeFinishLoading from GLADS : ").append(BannerAd.finishLoadingDate);
	            AdConfig2 bannerDismissEvent = new AdConfig2();
	            // A requestedWidth of 182344 makes trackEvent read the BannerAd timings.
	            bannerDismissEvent.timeoutSeconds = 209318;
	            bannerDismissEvent.requestedWidth = 182344;
	            bannerDismissEvent.viewCount = adState;
	            trackEvent(bannerDismissEvent);
	        } catch (UnsatisfiedLinkError e) {
	            // Ignore
	        }
	    }
	    bannerState = state;
	    new StringBuilder("Banner state: ").append(state);
	}

	/**
	 * Sends the result without checking the current state. Any requestedWidth other than 182344,
	 * such as 182345 here, makes trackEvent use the GLAdFullScreen timings.
	 */
	public static void trackFullscreenLoaded(int state) {
	    GLAdFullScreen.finishLoadTime = AdUtils.currentTimestamp();
	    new StringBuilder(" timeFinishLoading from GLADS : ").append(GLAdFullScreen.finishLoadTime);
	    AdConfig2 event = new AdConfig2();
	    event.timeoutSeconds = 209318;
	    event.requestedWidth = 182345;
	    event.viewCount = state;
	    trackEvent(event);
	}

	public static boolean isBannerActive() { return bannerState != 2; }
	public static boolean isFullscreenActive() { return fullScreenAdState != 2; }
	public static boolean isAdAvailable() { return AdHtmlLoader.hasOfflineFullscreenAd(); }
	/**
	 * True if any of the three ad surfaces reports itself open; restartAds uses it to decide
	 * whether to close them.
	 */
	public static boolean isAdShowing() {
	    return GLAdFullScreen.isAvailable() || MRAIDFullScreen.isAdShowing() || BannerAd2.isExpanded();
	}
	public static boolean isGeolocationEnabled() {
	    return android.support.v4.app.LocationUtils.isLocationEnabled();
	}

	/**
	 * Integer percent of the music stream. A maximum of 15 and a current level of 7 give 700/15 =
	 * 46. A maximum of 0 returns 0 instead of dividing by zero.
	 */
	private static int getVolumePercent() {
		AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
	    int i = audioManager.getStreamMaxVolume(3); // 3 = STREAM_MUSIC
	    return (i == 0) ? 0 : audioManager.getStreamVolume(3) * 100 / i;
	}

	/**
	 * Audio focus is requested only while music is playing, and exceptions are ignored. The event
	 * 209296/209297 with the volume is sent either way, and that id passes trackEvent's gate even
	 * with tracking disabled.
	 */
	public static void beginAudioTrack() {
	    AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
	    try {
	        if (audioManager.isMusicActive()) {
	            audioManager.requestAudioFocus(new NoOpAudioFocusListener(),
	                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	        }
	    } catch (Exception e) {
	        // ignore
	    }
	    audioFocusHeld = true;
	    AdConfig2 event = new AdConfig2();
	    event.timeoutSeconds = 209296;
	    event.impressionCount = getVolumePercent();
	    event.errorCode = 209297;
	    trackEvent(event);
	}

	/**
	 * Does nothing unless beginAudioTrack ran first. It clears the flag after sending 209298, so
	 * repeated calls from restartAds send one end event.
	 */
	public static void endAudioTrack() {
	    if (audioFocusHeld) {
			AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
	        AdConfig2 event = new AdConfig2();
	        event.timeoutSeconds = 209296;
	        int i = audioManager.getStreamMaxVolume(3); // STREAM_MUSIC
	        int percent = (i == 0) ? 0 : audioManager.getStreamVolume(3) * 100 / i;
	        event.impressionCount = percent;
	        event.errorCode = 209298;
	        trackEvent(event);
	        audioFocusHeld = false;
	    }
	}

	/**
	 * Fills the duration fields before sending. volume is the load-start time, or the finish time
	 * if no start is recorded, minus the request time. scale is the finish time minus the
	 * load-start time. For example, a request at 10.0 s, start at 12.5 s and finish at 14.0 s give
	 * volume 2.5 and scale 1.5. Missing dates give 0.
	 */
	public static void trackEvent(AdConfig2 event) {
	    try {
	        if (event.requestedWidth == 182344) {
	            event.volume = secondsBetween(
	                    BannerAd.shownDate != null ? BannerAd.shownDate : BannerAd.finishLoadingDate,
	                    BannerAd.createdDate);
	            event.scale = secondsBetween(BannerAd.finishLoadingDate, BannerAd.shownDate);
	            event.rewardName = BannerAd.adUnitId;
	            event.extraData = (BannerAd.adSlot == null || BannerAd.adSlot.equals("")) ? "N/A" : BannerAd.adSlot;
	            event.placement = BannerAd.adTag;
	            new StringBuilder("Banner timeStartRequest : ").append(BannerAd.createdDate)
	                .append(" - timeStartLoading : ").append(BannerAd.shownDate)
	                .append(" - timeFinishLoading : ").append(BannerAd.finishLoadingDate);
	        } else {
	            event.volume = secondsBetween(
	                    GLAdFullScreen.readyTime != null ? GLAdFullScreen.readyTime : GLAdFullScreen.finishLoadTime,
	                    GLAdFullScreen.createTime);
	            event.scale = secondsBetween(GLAdFullScreen.finishLoadTime, GLAdFullScreen.readyTime);
	            event.rewardName = GLAdFullScreen.bannerTag;
	            event.extraData = (GLAdFullScreen.sessionTag == null || GLAdFullScreen.sessionTag.equals("")) ? "N/A" : GLAdFullScreen.sessionTag;
	            event.placement = GLAdFullScreen.adUnitTag;
	            new StringBuilder("Fullscreen timeStartRequest: ").append(GLAdFullScreen.createTime)
	                .append(" - timeStartLoading : ").append(GLAdFullScreen.readyTime)
	                .append(" - timeFinishLoading : ").append(GLAdFullScreen.finishLoadTime);
	        }
	        // Ids other than 165062 and 209296 are dropped when tracking is off. If the SDK
	        // instance is null, nothing is sent.
	        if (!trackingEnabled && event.timeoutSeconds != 165062 && event.timeoutSeconds != 209296) {
	            new StringBuilder("eventID : ").append(event.timeoutSeconds)
	                .append(" but tracking configuration is disable");
	        } else if (TrackingSdk.getInstance() != null) {
	            // The parameter list depends on the id. An id outside the five handled ones passes
	            // a null array.
	            Object[] params = null;
	            int id = event.timeoutSeconds;
	            // 209296 sends volume and audio phase. 209318 sends name, placement, result and
	            // both durations. 219672 adds the slot to name and placement. 219666 sends only
	            // name and placement. 165062 sends eleven values, with an empty reward value sent
	            // as "N/A".
	            if (id != 209296) {
	                if (id != 209318) {
	                    if (id != 219672) {
	                        if (id != 219666) {
	                            if (id == 165062) {
	                                params = new Object[]{
	                                    event.rewardName,
	                                    event.rewardValue != null && !event.rewardValue.equals("") ? event.rewardValue : "N/A",
	                                    event.retryCount, event.extraData, event.startDelay,
	                                    event.requestedHeight, event.priority, event.closeDelay,
	                                    event.scale, event.volume, event.clickCount
	                                };
	                            }
	                        } else {
	                            params = new Object[]{event.rewardName, event.placement};
	                        }
	                    } else {
	                        params = new Object[]{event.rewardName, event.placement, event.extraData};
	                    }
	                } else {
	                    params = new Object[]{event.rewardName, event.placement, event.viewCount, event.scale, event.volume};
	                }
	            } else {
	                params = new Object[]{event.impressionCount, event.errorCode};
	            }
	            new StringBuilder("eventID : ").append(event.timeoutSeconds)
	                .append(" event trackes : ").append(Arrays.deepToString(params));
	            TrackingSdk.trackEvent(event.timeoutSeconds, params);
	        }
	    } catch (Exception e) {
	        new StringBuilder("ERROR when tracking eventID : ").append(event.timeoutSeconds);
	        e.printStackTrace();
	    }
	}

	/**
	 * Each call starts a new AdAvailabilityThread, and concurrent calls for the same location are
	 * not merged.
	 */
	public static void requestBanner(String location) {
	    new AdAvailabilityThread(location).start();
	}

	/**
	 * Both setters synchronise on the class. The fullscreen one also clears paused.
	 */
	static synchronized void setBannerReady() { bannerTimerDone = true; }
	static synchronized void setFullscreenReady() { fullscreenTimerDone = true; paused = false; }

	/**
	 * The done flag is cleared before the timer thread starts, so the task sees false until
	 * setFullscreenReady or markFullscreenTimerDone runs.
	 */
	static void startFullscreenTimer(String location, int timeout, boolean isVideo) {
	    new StringBuilder("startFullscreenAdTimer() - started waiting: ").append(location);
	    fullscreenTimerDone = false;
	    new Thread(new FullScreenTimerTask(timeout, isVideo, location)).start();
	}
	/**
	 * The done flag is cleared before the banner timer thread starts, so the task sees false until
	 * setBannerReady runs.
	 */
	static void startBannerTimer2(String location, int index) {
	    new StringBuilder("startBannerTimer() - started waiting: ").append(location);
	    bannerTimerDone = false;
	    new Thread(new BannerTimerTask(index, location)).start();
	}

	/**
	 * Returns the response body, or null if any step throws. requestInFlight is true for the
	 * duration of the call, and missInterstitial reads it to record a fail location.
	 */
	static String postData(String url, String data, int timeout) {
	    String result = null;
	    requestInFlight = true;
	    HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(url);
	    // The timeout is in seconds and is converted to milliseconds plus one, so 8 becomes 8001
	    // ms. A negative value keeps the client defaults.
	    if (timeout >= 0) {
	        client.getParams().setParameter("http.connection.timeout", Integer.valueOf(timeout * 1000 + 1));
	        client.getParams().setParameter("http.socket.timeout", Integer.valueOf(timeout * 1000 + 1));
	    }
	    try {
	        List args = new ArrayList(2);
	        // Rebuilds form fields from "&"- and "="-separated data. Tokens with one part get an
	        // empty value, and tokens with more parts are dropped. For example, "a=1&b&c=2=3"
	        // sends a=1 and b= only.
	        for (String token : data.split("[&]")) {
	            String[] parts = token.split("[=]");
	            if (parts.length == 2) {
	                args.add(new BasicNameValuePair(parts[0], parts[1]));
	            } else if (parts.length == 1) {
	                args.add(new BasicNameValuePair(parts[0], ""));
	            }
	        }
	        post.setEntity(new UrlEncodedFormEntity(args));
	        HttpResponse response = client.execute(post);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer buf = new StringBuffer("");
	        char[] chars = new char[4096];
	        while (true) {
	            int count = reader.read(chars);
	            if (count == -1) break;
	            // A full 4096-char read is appended whole. A shorter read is cut to count, so
	            // stale characters from the previous read are not appended.
	            if (count == 4096) {
	                buf.append(new String(chars));
	            } else {
	                buf.append(new String(chars).substring(0, count));
	            }
	        }
	        reader.close();
	        result = buf.toString();
	    } catch (Exception e) {
	    } finally {
	        // The connection manager is shut down on both success and failure.
	        client.getConnectionManager().shutdown();
	    }

	    // The server response is replaced with a fixed failure string when the request's location
	    // matches the recorded fail location. 9 is the length of "location=", so
	    // "&location=menu&notifyrd=1" gives "menu". With no "&" after it, substring throws and loc
	    // stays "".
	    if (url.matches("(.*)?ad=fullscreen&location=(.*)&notifyrd=1(.*)")) {
	        new StringBuilder("fullscreen postData: timeout:").append(timeout);
	        if (!TextUtils.isEmpty(fullscreenFailLocation)) {
	            String loc = "";
	            try {
	                loc = url.substring(url.indexOf("location="));
	                loc = loc.substring(9, loc.indexOf("&"));
	            } catch (Exception e) { }
	            if (loc.equals(fullscreenFailLocation)) {
	                requestInFlight = false;
	                new StringBuilder("fullscreen postData: location: ").append(loc)
	                        .append(" timeout:").append(timeout).append(" return fail response");
	                // requestInFlight is cleared before this early return, just as on the normal
	                // path.
	                return "Showing Interstitial Fail";
	            }
	        }
	    } else if (url.matches("(.*)?ad=banner&location=(.*)")) {
	        new StringBuilder("banner postData: timeout:").append(timeout);
	        if (!TextUtils.isEmpty(bannerFailLocation)) {
	            String loc = "";
	            try {
	                loc = url.substring(url.indexOf("location="));
	                loc = loc.substring(9, loc.indexOf("&"));
	            } catch (Exception e) { }
	            if (loc.equals(bannerFailLocation)) {
	                requestInFlight = false;
	                new StringBuilder("banner postData: location: ").append(loc)
	                        .append(" timeout:").append(timeout).append(" return fail response");
	                return "Showing Banner Fail";
	            }
	        }
	    }
	    // Reached whenever no recorded fail location matched, and returns the real body or null.
	    requestInFlight = false;
	    return result;
	}

	/**
	 * The blocked flags stop the miss handlers from showing an ad after a cancel. The fail
	 * locations are written by those handlers and compared by postData. The timer flags are
	 * written through the synchronized setters.
	 */
	static boolean bannerBlocked = false;
	static boolean fullscreenBlocked = false;
	static String bannerFailLocation = "";
	static String fullscreenFailLocation = "";
	static boolean bannerTimerDone = false;
	static boolean fullscreenTimerDone = false;
	static int adState = AdLoadResult.NONE;
	static boolean requestInFlight = false;

	/**
	 * Runs only from idle. While a load is running (state 0 or 1), repeat calls are ignored.
	 * bannerBlocked is cleared before the thread starts, so a previous cancel does not suppress
	 * the new load.
	 */
	static void showBanner(String location, String idList) {
	    new StringBuilder("showBanner: location: ").append(location).append(" idList: ").append(idList);
	    if (bannerState == 2) {
	        bannerBlocked = false;
	        adState = AdLoadResult.REQUESTED;
	        setBannerState(0);
	        new BannerLoadThread(location, idList).start();
	    }
	}

	/**
	 * Runs only when the fullscreen state is 2. It clears fullscreenBlocked, moves to state 0 and
	 * starts the loader thread.
	 */
	public static void showFullScreenAd(String location, boolean isVideo, String idList) {
	    new StringBuilder("showFullScreenAd: location: ").append(location)
	            .append(" isVideo: ").append(isVideo).append(" idList: ").append(idList);
	    if (fullScreenAdState == 2) {
	        fullscreenBlocked = false;
	        setFullScreenState(0, false);
	        new FullScreenLoadThread(location, idList, isVideo).start();
	    }
	}

	/**
	 * Fallback order: a random offline fullscreen page, then a random interstitial page. If both
	 * are empty, the state returns to idle with a NO_FILL event. The location is recorded only
	 * while a post is in flight, so postData turns that request's answer into the failure string.
	 */
	static void missInterstitial(String location) {
	    GLAdFullScreen.eventSent = false;
	    GLAdFullScreen.isClosing = false;
	    // Only stamped if stopLoadingTracking has not already done so, keeping the earlier start
	    // time.
	    if (GLAdFullScreen.readyTime == null) {
	        GLAdFullScreen.readyTime = AdUtils.currentTimestamp();
	        GLAdFullScreen.finishLoadTime = null;
	    }
	    String primaryAd = AdHtmlLoader.randomOfflineFullscreenHtml();
	    if (primaryAd.length() <= 0) {
	        String secondaryAd = AdHtmlLoader.randomInterstitialHtml();
	        if (secondaryAd.length() <= 0) {
	            setFullScreenState(2, false);
	            trackFullscreenLoaded(AdLoadResult.NO_FILL);
	            if (requestInFlight) {
	                fullscreenFailLocation = location;
	            }
	        } else if (!fullscreenBlocked) {
	            // The interstitial page uses the configured orientation: "portrait" gives false,
	            // and any other value means landscape.
	            boolean landscape = com.solsatra.android.wrapper.AppConfig.orientation.compareTo("portrait") != 0;
	            GLAdFullScreen.show(secondaryAd, location, landscape, "", "", "", false);
	        }
	    } else if (!fullscreenBlocked) {
	        Display display = ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        // The offline page uses the current display shape, so width greater than height means
	        // landscape.
	        boolean landscape = display.getWidth() > display.getHeight();
	        GLAdFullScreen.show(primaryAd, location, landscape, "", "", "", false);
	    }
	}

	/**
	 * Always sets fullscreenBlocked to true and returns true, whatever value is passed.
	 */
	static boolean setFullscreenTimeoutFlag(boolean value) {
	    fullscreenBlocked = true;
	    return true;
	}

	// Splits long text into 1000-character chunks for logging
	static void logToServer(String text) {
	    if (text != null) {
	        // Steps in blocks of 1000, with the last block cut at the end. For example, 2500 chars
	        // give 0–1000, 1000–2000 and 2000–2500.
	        for (int start = 0; start < text.length(); start += 1000) {
	            int end = start + 1000;
	            if (end > text.length()) {
	                end = text.length();
	            }
	            text.substring(start, end);
	        }
	    }
	}

	/**
	 * Same fallback as missInterstitial, but from the banner stores. When nothing is found, the
	 * fail location is recorded even if no post is in flight, and adState becomes NO_FILL before
	 * the move to idle.
	 */
	static void missHotspot(String location) {
	    // The start time is stamped only if stopLoadingTracking has not already done it.
	    if (BannerAd.shownDate == null) {
	        BannerAd.shownDate = AdUtils.currentTimestamp();
	        BannerAd.finishLoadingDate = null;
	    }
	    String primaryAd = OfflineBannerStore.readRandomOfflineBanner();
	    if (primaryAd.length() <= 0) {
	        String secondaryAd = OfflineBannerStore.readRandomAssetBanner();
	        if (secondaryAd.length() <= 0) {
	            adState = AdLoadResult.NO_FILL;
	            setBannerState(2);
	            bannerFailLocation = location;
	        } else if (!bannerBlocked) {
	            BannerAd.loadBanner(secondaryAd, "", "", false);
	        }
	    } else if (!bannerBlocked) {
	        BannerAd.loadBanner(primaryAd, "", "", false);
	    }
	}

	/**
	 * Returns its argument unchanged.
	 */
	static boolean booleanValue(boolean value) {
	    return value;
	}

	/**
	 * Ignores the argument, always marks the timer done and returns true.
	 */
	static boolean markFullscreenTimerDone(boolean value) {
	    fullscreenTimerDone = true;
	    return true;
	}

	/**
	 * Ignores the argument and always returns 0.
	 */
	static int resetBannerPending(int value) {
	    bannerPending = 0;
	    return 0;
	}

	/**
	 * Sends 219666 and stamps the request time with new Date() rather than
	 * AdUtils.currentTimestamp(). A type of 182344 selects the banner; any other value selects
	 * fullscreen.
	 */
	static void startLoadingTracking(int adType) {
	    AdConfig2 event = new AdConfig2();
	    event.timeoutSeconds = 219666;
	    event.requestedWidth = adType;
	    if (adType == 182344) {
	        BannerAd.createdDate = new Date();
	    } else {
	        GLAdFullScreen.createTime = new Date();
	    }
	    trackEvent(event);
	}

	/**
	 * Sends 219672 after stamping the load-start time and clearing the finish time, so a finish
	 * stamped later measures from this start.
	 */
	static void stopLoadingTracking(int adType) {
	    AdConfig2 event = new AdConfig2();
	    event.timeoutSeconds = 219672;
	    event.requestedWidth = adType;
	    if (adType == 182344) {
	        BannerAd.shownDate = AdUtils.currentTimestamp();
	        BannerAd.finishLoadingDate = null;
	    } else {
	        GLAdFullScreen.readyTime = AdUtils.currentTimestamp();
	        GLAdFullScreen.finishLoadTime = null;
	    }
	    trackEvent(event);
	}

	/**
	 * Ignores the argument and always returns 0.
	 */
	static int resetFullscreenPending(int value) {
	    fullscreenPending = 0;
	    return 0;
	}

	/**
	 * Under the lock, a started banner (1) is marked as a retry (2) and nothing else happens. Only
	 * when nothing was pending (0) does reinitAds run, and it runs outside the lock. A value of 2
	 * is left as it is.
	 */
	public static void retryBanner() {
	    boolean wasZero;
	    stateLock.lock();
	    try {
	        wasZero = bannerPending == 0;
	        if (bannerPending == 1) bannerPending = 2;
	    } finally {
	        stateLock.unlock();
	    }
	    if (wasZero) {
	        reinitAds();
	    }
	}

	/**
	 * Positions both banner views, marks a banner as started under stateLock, then passes an
	 * AdAvailabilityCallback for the location to DebugFlags.dumpVerboseTrace.
	 */
	public static void startBanner(String location, int timeoutMs) {
	    BannerAd.setPosition(0, 0, 7);
	    BannerAd2.setPosition(0, 0, 7);
	    stateLock.lock();
	    try {
	        bannerPending = 1;
	    } finally {
	        stateLock.unlock();
	    }
	    DebugFlags.dumpVerboseTrace(new AdAvailabilityCallback(location));
	}

	/**
	 * bannerBlocked stops an in-progress missHotspot from showing its ad. adState is set to
	 * CANCELLED before the move to idle, so the 0 to 2 event reports the cancellation.
	 */
	public static void reinitAds() {
	    if (bannerState != 2) {
	        bannerBlocked = true;
	    }
	    // Marks the banner timer done, so a waiting timer task stops.
	    setBannerReady();
	    boolean hasBanner = BannerAd.isVisible() || BannerAd2.isBannerVisible();
	    // Hides both banner views if either is visible or a load is running.
	    if (hasBanner || bannerState == 0) {
	        BannerAd.hideBanner();
	        BannerAd2.hideBanner();
	    }
	    adState = AdLoadResult.CANCELLED;
	    setBannerState(2);
	}

	/**
	 * Fullscreen counterpart of reinitAds. It blocks any pending show, ends the timer, closes the
	 * three ad surfaces and the audio track, and reports CANCELLED only when a fullscreen was not
	 * idle and trackClose is true.
	 */
	public static void restartAds(boolean fromRequest, boolean trackClose) {
	    if (fullScreenAdState != 2) {
	        fullscreenBlocked = true;
	    }
	    setFullscreenReady();
	    if (isAdShowing() || fullScreenAdState == 0) {
	        GLAdFullScreen.closeFullScreen();
	        MRAIDFullScreen.hideAd();
	        BannerAd2.closeExpanded();
	        endAudioTrack();
	    }
	    if (fullScreenAdState != 2 && trackClose) {
	        trackFullscreenLoaded(AdLoadResult.CANCELLED);
	    }
	    // Moving to state 2 also clears MIDlet.adActivityShowing.
	    setFullScreenState(2, fromRequest);
	}

	/**
	 * Marks a fullscreen as started under stateLock, then passes a BannerCallback for subId to
	 * DebugFlags.dumpTrace.
	 */
	public static void preloadFullscreen(String subId) {
	    stateLock.lock();
	    try {
	        fullscreenPending = 1;
	    } finally {
	        stateLock.unlock();
	    }
	    DebugFlags.dumpTrace(new BannerCallback(subId, false));
	}

	public static void setFullScreenState(int state, boolean fromRequest) {
	    // MIDlet.adActivityShowing is cleared only on the move to state 2.
	    if (state == 2) {
	        javax.microedition.midlet.MIDlet.adActivityShowing = false;
	    }
	    fullScreenAdState = state;
	    new StringBuilder("setFullScreenAdState ").append(state);
	}

	/**
	 * An exception from DebugFlags.enableDebug is ignored, so the three pause calls still run.
	 */
	public static void pause() {
	    paused = true;
	    try { DebugFlags.enableDebug(); } catch (Exception e) {}
	    BannerAd.pause();
	    BannerAd2.pause();
	    MRAIDFullScreen.pause();
	}

	/**
	 * Reloads cache settings from glads.cfg in the app's external files directory. A missing or
	 * empty file resets the names and save flags. Unparseable JSON returns early and keeps the
	 * previous values.
	 */
	public static void resume() {
	    atomicFlagB.set(false);
	    paused = false;
	    String dir = "" + AppContext.getContext().getExternalFilesDir(null);
	    String path = dir + "/" + "glads.cfg";
	    if (!new File(path).exists()) {
	        bannerCachedFile = "";
	        fullscreenCachedFile = "";
	        saveBanner = false;
	        saveFullscreen = false;
	        return;
	    }
	    String content = AdUtils.readFileContent(dir, "glads.cfg");
	    if (TextUtils.isEmpty(content)) {
	        bannerCachedFile = "";
	        fullscreenCachedFile = "";
	        saveBanner = false;
	        saveFullscreen = false;
	        return;
	    }
	    JSONObject json = null;
	    try {
	        json = new JSONObject(content);
	    } catch (JSONException e) {
	        json = null;
	    }
	    if (json == null) {
	        return;
	    }
	    String logVal = json.optString("log", "");
	    logVal.equals("true");
	    JSONObject loadObj = json.optJSONObject("load");
	    // A cached name is kept only if that file exists under the "glads" subdirectory; otherwise
	    // it becomes "".
	    if (loadObj != null) {
	        String bFile = loadObj.optString("banner", "");
	        String bPath = dir + "/" + "glads" + "/" + bFile;
	        if (new File(bPath).exists()) {
	            bannerCachedFile = loadObj.optString("banner", "");
	        } else {
	            bannerCachedFile = "";
	        }
	        bPath = dir + "/" + "glads" + "/" + loadObj.optString("fullscreen", "");
	        if (new File(bPath).exists()) {
	            fullscreenCachedFile = loadObj.optString("fullscreen", "");
	        } else {
	            fullscreenCachedFile = "";
	        }
	    }
	    JSONObject saveObj = json.optJSONObject("save");
	    // Only the text "true" turns a save flag on. optString also converts a JSON boolean true
	    // to "true".
	    if (saveObj != null) {
	        String s = saveObj.optString("banner", "");
	        saveBanner = s.equals("true");
	        saveFullscreen = saveObj.optString("fullscreen", "").equals("true");
	    }
	}

	/**
	 * Returns a minus b in seconds, so 14000 ms and 12500 ms give 1.5. If either date is null the
	 * result is 0.
	 */
	private static float secondsBetween(Date a, Date b) {
	    if (a != null && b != null) {
	        return (a.getTime() - b.getTime()) / 1000.0f;
	    }
	    return 0.0f;
	}

	public static void noopState(int state) {}

	/** The player's account, sent with each ad request as "anonymous". */
	public static void setAnonymousAccount(String account) { anonymousAccount = account; }

	/**
	 * The availability answer (0, 1 or 2) of a location goes to the game's scenes.
	 */
	public static void noopAd(String s, int i) { GameEventBridge.queueAdEvent(3, s, i); }

	/**
	 * A rewarded ad ended: the game's ad state gets 1 when the reward was delivered and 0 when it
	 * was not; the reward itself arrives in the player's profile.
	 */
	public static void noopHandler(String s, boolean b) { GameEventBridge.queueAdEvent(1, s, b ? 1 : 0); }

	/**
	 * Starts from the template, appends the tablet and hd flags, fills every token, then appends
	 * optional and fixed parameters. extraQuery goes in after "&can_pause_music=1", so "x=1" would
	 * produce "can_pause_music=1x=1".
	 */
	private static String buildQueryString(String extraQuery) {
	    String result = baseQueryParams;
	    if (isTablet()) result = result + "&tablet=1";
	    if (isHd()) result = result + "&hd=1";
	    else result = result + "&hd=0";

	    result = result.replace("VERSION", version);
	    result = result.replace("FROM", gameFrom);

	    String country = Locale.getDefault().getCountry();
	    String lang = Locale.getDefault().getLanguage();
	    // LANG takes the game's chosen language from languages, while DV_LG and COUNTRY come from
	    // the device locale.
	    result = result.replace("LANG", languages[languageIndex]);
	    result = result.replace("DV_LG", lang);
	    result = result.replace("COUNTRY", country);

	    if (isRooted) result = result.replace("JAILBRAKE", "1");
	    else result = result.replace("JAILBRAKE", "0");

	    result = result.replace("D_HDIDFV", hdidfv);
	    result = result.replace("D_ANDROIDID", com.solsatra.android.wrapper.AppContext.getAndroidId());
	    result = result.replace("ANONYMOUS_ACCOUNT", anonymousAccount);
	    result = result.replace("FACEBOOK_ID", facebookId);
	    result = result.replace("FACEBOOK_ACCESS_TOKEN_GAME", facebookAccessToken);
	    result = result.replace("GLIVE_USERNAME", gliveUsername);
	    result = result.replace("GAMECENTER_UID", gameCenterUid);
	    result = result.replace("CLIENT_ID", clientId);
	    result = result.replace("DATA_CENTER_GAME", dataCenter);
	    result = result.replace("DEVICE_MDL", (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll(" ", ""));
	    result = result.replace("FIRMWARE_D", Build.VERSION.RELEASE);
	    result = result.replace("UDIDPHONE", com.solsatra.android.wrapper.AppContext.getSerial());
	    result = result.replace("GOOGLE_AD_ID", com.solsatra.android.wrapper.AppContext.getGoogleAdId());
	    result = result.replace("GOOGLE_OPT_OUT", String.valueOf(com.solsatra.android.wrapper.AppContext.isOptOutEnabled()));
	    if (!TextUtils.isEmpty(googlePlusId)) {
	        result = result.replace("GOOGLE_PLUS_ID", googlePlusId);
	    }
	    // Operator country and MCC/MNC are added only when the lookup returns non-empty text.
	    String countryIso = AdUtils.getNetworkCountryIso();
	    if (!TextUtils.isEmpty(countryIso)) {
	        result = result + "&op_country=" + countryIso;
	    }
	    String mccMnc = AdUtils.getNetworkOperator();
	    if (!TextUtils.isEmpty(mccMnc)) {
	        result = result + "&op_mccmnc=" + mccMnc;
	    }

	    Time now = new Time(Time.getCurrentTimezone());
	    now.setToNow();
	    // Device-local date and time, with the date and time joined by an underscore.
	    result = result.replace("DEV_DATE", now.format("%Y-%m-%d_%H:%M:%S"));
	    result = result.replace("USER_ADULT_CONTENT", "0");
	    result = result.replace("CURRENT_USER_AGE", "0");
	    result = result.replace("NETWORK_TYPE", AdUtils.networkType());
	    result = result.replace("USE_IGB", "1");

	    // genderSetting is 1-based, so 1 reads the first switchMap entry. A mapped value of 1 adds
	    // male, 2 adds female, and anything else adds no gender parameter.
	    switch (EnumSwitchMap.switchMap[genderSetting - 1]) {
	        case 1: result = result + "&gender=male"; break;
	        case 2: result = result + "&gender=female"; break;
	        default: break;
	    }

	    new StringBuilder("location status: ").append(com.solsatra.android.wrapper.AppContext.getLocationStatus())
	            .append(" IsGeolocationEnabled: ").append(android.support.v4.app.LocationUtils.isLocationEnabled());
	    // GPS latitude, longitude and accuracy are appended only when the location status is 0.
	    if (com.solsatra.android.wrapper.AppContext.getLocationStatus() == 0) {
	        result = result + "&gps_lat=" + com.solsatra.android.wrapper.AppContext.getLatitude();
	        result = result + "&gps_long=" + com.solsatra.android.wrapper.AppContext.getLongitude();
	        result = result + "&gps_acc=" + com.solsatra.android.wrapper.AppContext.getAccuracy();
	    }

	    new StringBuilder("gameDeviceIdentifierString: ").append(result);
	    if (!TextUtils.isEmpty(tags)) result = result + "&tags=" + tags;
	    if (!TextUtils.isEmpty(gdid)) result = result + "&gdid=" + gdid;
	    if (!TextUtils.isEmpty(ggi)) result = result + "&ggi=" + ggi;

	    if (trackingEnabled) {
	        result = result + "&server_tracking_events=" + getTrackingEventsJson();
	    }
	    result = result + "&support_video_complete=1";
	    result = result + "&can_pause_music=1";
	    result = result + extraQuery;
	    result = result + "&ucd=" + ucd;
	    result = result + "&sound_vol=" + getVolumePercent();
	    result = result + "&user_agent=" + userAgent;
	    return result;
	}

	/**
	 * Builds a JSON array of the first ten message ids that TrackingSdk does not block. If only
	 * entries a and b pass, the result is "[a,b]", with the trailing comma removed. If all ten are
	 * blocked, it returns "[]".
	 */
	private static String getTrackingEventsJson() {
	    String json = "[";
	    for (int i = 0; i < 10; i++) {
	        if (!TrackingSdk.isBlocked(ResourceIds.messageIds[i])) {
	            json = json + ResourceIds.messageIds[i] + ",";
	        }
	    }
	    if (json.equals("[")) {
	        return json + "]";
	    }
	    return json.substring(0, json.length() - 1) + "]";
	}
}
