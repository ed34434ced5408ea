package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

import java.util.Properties;

/**
 * MIDlet over the launcher Activity: serves the application properties and turns platform
 * requests into Android intents.
 */
public abstract class MIDlet {
    /** 1 while another activity (ad, browser) is in front, 2 once it has closed. */
    public static int otherActivityState;
    /** Set while an ad activity is showing. */
    public static boolean adActivityShowing;

    protected final Activity activity;
    private final Properties appProperties;

    protected MIDlet(Activity activity, Properties appProperties) {
        this.activity = activity;
        this.appProperties = appProperties;
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    public String getAppProperty(String key) {
        return appProperties.getProperty(key);
    }

    public String getProperty(String key) {
        return getAppProperty(key);
    }

    public String getValue(String key) {
        return getAppProperty(key);
    }

    /**
     * "MIDlet://minimize" sends the task to the back; "isConnectedWifi" and "isConnectedMobile"
     * answer the connection type; "openWifiSetting" and "openSettings" open the settings; any
     * other text is a URL to view. Returns false unless a connection question is answered yes.
     */
    public boolean platformRequest(String request) throws javax.microedition.io.ConnectionNotFoundException {
        if (request == null || request.length() == 0) {
            return false;
        }
        if (request.equals("MIDlet://minimize")) {
            activity.moveTaskToBack(true);
            return false;
        }
        if (request.equals("isConnectedWifi")) {
            return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        if (request.equals("isConnectedMobile")) {
            return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        String action = request.equals("openWifiSetting") ? Settings.ACTION_WIFI_SETTINGS
                : request.equals("openSettings") ? Settings.ACTION_SETTINGS : null;
        Intent intent = action != null ? new Intent(action) : new Intent(Intent.ACTION_VIEW, Uri.parse(request));
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            throw new javax.microedition.io.ConnectionNotFoundException(request);
        }
        return false;
    }

    private boolean hasTransport(int transport) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(transport);
    }

    /** Ends the application. */
    public void notifyDestroyed() {
        destroyApp(true);
        activity.finish();
    }
}
