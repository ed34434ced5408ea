package com.solsatra.android.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.ServiceClient;

import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * The host as the game sees it: the launcher Activity and its context, stored values (one
 * SharedPreferences file per name), device and network facts, and the links and notices the
 * host shows. The launcher sets it up before anything else runs.
 */
public final class AppContext {
    private static Activity activity;
    private static Context context;
    private static ViewGroup rootView;

    private static String marketingUrl = "http://127.0.0.1/";
    private static String language = "EN";
    private static String gender = "";
    private static String userAge = "";
    private static ServiceClient serviceClient;

    private AppContext() {
    }

    /** Called by the launcher first thing. The context is the launcher itself, since the ad screens cast it to an Activity and start activities from it. */
    public static void init(Activity host, ViewGroup root) {
        activity = host;
        context = host;
        rootView = root;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static ViewGroup getRootView() {
        return rootView;
    }

    public static InputStream getResourceAsStream(String path) {
        return GLLib.getResourceAsStream(path);
    }

    // ── Stored values ──

    private static SharedPreferences prefs(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getValue(String key, String def, String file) {
        return prefs(file).getString(key, def);
    }

    public static String getStoredValue(String key, String file) {
        return getValue(key, null, file);
    }

    public static void putValue(String key, String value, String file) {
        prefs(file).edit().putString(key, value).commit();
    }

    public static void putValue(String key, Boolean value, String file) {
        prefs(file).edit().putBoolean(key, value.booleanValue()).commit();
    }

    public static void saveValue(String key, Boolean value, String file) {
        putValue(key, value, file);
    }

    public static boolean loadBoolean(String key, boolean def, String file) {
        return prefs(file).getBoolean(key, def);
    }

    // ── Device ──

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : getUuid();
    }

    /** The device's id for services: the Android id. */
    public static String getSerial() {
        return getAndroidId();
    }

    /** A random id made on first use and kept. */
    public static String getUuid() {
        String id = getValue("uuid", null, "wrapper");
        if (id == null) {
            id = UUID.randomUUID().toString();
            putValue("uuid", id, "wrapper");
        }
        return id;
    }

    /** The vendor id: the digest of the Android id. */
    public static String getHdidfv() {
        try {
            GLLib.md5Reset();
            GLLib.md5Update(getAndroidId(), null);
            return GLLib.md5Digest();
        } catch (java.io.UnsupportedEncodingException e) {
            return getAndroidId();
        }
    }

    /** No advertising id is read; the random install id stands for it. */
    public static String getGoogleAdId() {
        return getUuid();
    }

    public static boolean isOptOutEnabled() {
        return loadBoolean("ad_opt_out", false, "wrapper");
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getFirmwareVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The build's download code (GAME-GGI). */
    public static String getDownloadCode() {
        String code = GLLib.getProperty("GAME-GGI");
        return code != null ? code : "";
    }

    public static String getDownloadLink(String lang) {
        return buildLink("download", lang);
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getCarrierName() {
        TelephonyManager tm = telephony();
        String name = tm != null ? tm.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }

    public static String getCarrier() {
        return getCarrierName();
    }

    public static String getNetworkOperator() {
        TelephonyManager tm = telephony();
        String op = tm != null ? tm.getNetworkOperator() : null;
        return op != null ? op : "";
    }

    public static String getNetworkCountryIso() {
        TelephonyManager tm = telephony();
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        return iso != null ? iso : "";
    }

    /** 1 Wi-Fi, 2 mobile, 0 none. */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return 0;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 0;
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The network's country, upper case; empty when there is no network country. */
    public static String getCountry() {
        return getNetworkCountryIso().toUpperCase(Locale.US);
    }

    public static String getCountryCode() {
        return getCountry();
    }

    public static boolean isCountryUnavailable() {
        return getCountry().length() == 0;
    }

    public static boolean hasCountryCode() {
        return !isCountryUnavailable();
    }

    /** The locale's country. */
    public static String getDefaultCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDefaultCountryCode() {
        return getDefaultCountry();
    }

    public static int getLocationStatus() {
        return LocationHelper.getStatus();
    }

    public static double getLatitude() {
        return LocationHelper.getLatitude();
    }

    public static double getLongitude() {
        return LocationHelper.getLongitude();
    }

    public static float getAccuracy() {
        return LocationHelper.getAccuracy();
    }

    /** "latitude,longitude". */
    public static String getLocationString() {
        return LocationHelper.getLatitude() + "," + LocationHelper.getLongitude();
    }

    // ── Player facts for links ──

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static void setGender(String g) {
        gender = g;
    }

    public static void setUserGender(String g) {
        setGender(g);
    }

    public static void setUserAge(String age) {
        userAge = age;
    }

    public static void setMarketingUrl(String url) {
        marketingUrl = url.endsWith("/") ? url : url + "/";
    }

    public static void setServiceClient(ServiceClient client) {
        serviceClient = client;
    }

    /** A page of the marketing site, with language, age, gender and the game's code. */
    static String buildLink(String page, String lang) {
        return Uri.parse(marketingUrl + page).buildUpon()
                .appendQueryParameter("lang", lang != null ? lang : language)
                .appendQueryParameter("age", userAge)
                .appendQueryParameter("gender", gender)
                .appendQueryParameter("game", String.valueOf(GLLib.getProperty("GAME-IGP-CODE")))
                .build().toString();
    }

    public static String buildGiftUrl(String lang) {
        return buildLink("gift", lang);
    }

    public static String buildRankingUrl(String lang) {
        return buildLink("ranking", lang);
    }

    public static String buildShopUrl(String lang) {
        return buildLink("shop", lang);
    }

    public static String buildPrimaryLink(String lang) {
        return buildLink("primary", lang);
    }

    public static String buildSecondaryLink(String lang) {
        return buildLink("secondary", lang);
    }

    // ── Notices from the services ──

    /** Shows the text as a toast. */
    public static void showMessage(final String text) {
        Log.i("AppContext", "message: " + text);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** An optional update's answer is told to the player. */
    public static void dispatchResponse(String body) {
        showMessage(body);
    }

    /** Keeps the data the service forwards in the stored values. */
    public static void handleData(String body) {
        putValue("forwarded_data", body, "wrapper");
    }

    /** Stores when the CRM configuration was last refreshed. */
    public static void onCrmRefreshed() {
        prefs("wrapper").edit().putLong("crm_refreshed", System.currentTimeMillis()).commit();
    }

    public static void onNetworkRequestFinished() {
        Log.d("AppContext", "network request finished");
    }

    /** Counts the event in the stored values. */
    public static void trackEvent(String event) {
        SharedPreferences p = prefs("events");
        p.edit().putInt(event, p.getInt(event, 0) + 1).commit();
    }
}
