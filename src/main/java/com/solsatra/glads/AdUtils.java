/*
 * Static helpers for the ad code: reading and writing files under the cache and files directories,
 * building cache paths, a fire-and-forget HTTP GET, network and SIM status strings, opening URLs
 * in an external app or the in-game browser, wiring a modal web view, and clearing a WebView's
 * cache and cookies. getCachedUri and storeTrackingScript build the same folder layout, so a
 * tracking script is written beside the cached index.html of the same ad. The file, HTTP and
 * URL-opening helpers swallow their exceptions instead of throwing.
 */
package com.solsatra.glads;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.solsatra.android.GAND.GloftLB2P.InGameBrowserActivity;
import com.solsatra.android.GAND.GloftLB2P.ModalExitListener;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.glads.debug.CacheDirHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class AdUtils
{
	/**
	 * Creates dir if it is missing, then reads the whole file in 100K-char chunks. Returns null
	 * when the file is absent or reading fails.
	 */
	public static String readFileContent(String dir, String fileName)
	{
		String content = "";
		try
		{
			File sdDir = new File(dir);
			sdDir.mkdirs();
			File file = new File(sdDir, fileName);

			FileReader r = new FileReader(file);

			char[] buf = new char[100 * 1024];
			int read;

			while((read = r.read(buf)) != -1) 
			{
				// A short read fills only the first read chars. Slicing to that count keeps
				// leftover chars from an earlier, fuller read out of the result.
				if (read == buf.length)
					content += new String(buf);
				else
					content += new String(buf).substring(0, read);
			}
			r.close();
		}
		catch (FileNotFoundException f)
		{
			content = null;
		}
		catch (IOException f) 
		{
			content = null;
		}

		return content;
	}

	public static String getCachedUri(int adType, String adId)
	{
		String dirPath = String.format("file://%s/%s/%s/index.html",
				CacheDirHelper.getCacheDirPath(), adType == AdConfig.BANNER ? "glads/caches/banners" : "glads/caches/fullscreenads", adId);

		return dirPath;
	}

	/**
	 * Sends a GET, drops the response entity and ignores any failure.
	 */
	public static String requestUrl(String stringUrl, int timeout)
	{
		HttpGet httpGet = null;
		HttpClient httpClient = null;

		try
		{
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet(stringUrl);

			httpClient.getParams().setParameter("http.connection.timeout", new Integer(10001) );
			httpClient.getParams().setParameter("http.socket.timeout", new Integer(10001) );

			httpClient.execute(httpGet).getEntity();
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Shutting down the connection manager in finally releases the client whether execute
			// succeeded or threw.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

        return "";
	}

	/**
	 * The four SIM error states reported in place of an operator become an empty string, so
	 * callers never receive a state name as an operator.
	 */
	public static String getNetworkOperator()
	{
		String networkOperator = AppContext.getNetworkOperator();
		boolean hasError = false;

		if(networkOperator.equals("SIM_ABSENT"))
			hasError = true;
		else if(networkOperator.equals("SIM_PUK_REQUIRED"))
			hasError = true;
		else if(networkOperator.equals("SIM_PIN_REQUIRED"))
			hasError = true;
		else if(networkOperator.equals("SIM_ERROR_UNKNOWN"))
			hasError = true;
		if(hasError)
		{
			networkOperator = "";
		}

		return networkOperator;
	}

	public static String getNetworkCountryIso()
	{
		return AppContext.getNetworkCountryIso();
	}

	/**
	 * Null content deletes the file instead of writing it; otherwise the file is overwritten, not
	 * appended. IOExceptions are ignored, so callers cannot detect a failed write.
	 */
	private static void writeFile(String dir, String fileName, String content)
	{
		try 
		{
			File file;
			File sdDir = new File(dir);
			sdDir.mkdirs();
			file = new File(sdDir, fileName);

			if (content == null)
			{
				file.delete();
				return;
			}

			FileWriter out = new FileWriter(file, false);
			try
			{
				out.write(content);

				out.flush();
			}
			finally
			{
				out.close();
			}
		} 
		catch (IOException e) {}
	}

	/**
	 * dir is relative to the app's internal files directory, not the cache directory.
	 */
	public static String readConfig(String dir, String fileName)
	{
		return readFileContent(AppContext.getContext().getFilesDir().getAbsolutePath() + "/" + dir, fileName);
	}

	/**
	 * Empty or null ids are ignored. The folder matches the one getCachedUri points at, so
	 * gl_tracking.js lands beside that ad's index.html; null content removes the script.
	 */
	public static void storeTrackingScript(String adId, int adType, String content)
	{
		if (TextUtils.isEmpty(adId))
			return;

		String dir = CacheDirHelper.getCacheDirPath()
				+ (adType == AdConfig.BANNER ? "/glads/caches/banners/" : "/glads/caches/fullscreenads/") + adId;

		writeFile(dir, "gl_tracking.js", content);
	}

    public static String networkType()
    {
        // Only network type 1 counts as wifi; every other value, including unknown ones, reports
        // cellular.
        switch(AppContext.getNetworkType())
        {

			case 1:                         return "wifi";
            default:                        return "cellular";
        }
    }

    /**
     * Wrapping the view in a ModalExitCallback makes the modal's exit call onModalWebViewExit in
     * this same view's JavaScript.
     */
    public static void showModalWebView(WebView view, String url, Message resultMsg)
    {
        InGameBrowserActivity.setUrl(url);

        ModalExitListener callback = new ModalExitCallback(view);
        InGameBrowserActivity.openModal(url, callback, null);
    }

    public static void closeModalWebView()
    {
        InGameBrowserActivity.closeBrowser();
    }

    public static void openUrl(String url)
    {
        try
        {
            // The MIDlet state flag is set before the intent is launched. If startActivity throws,
            // for example because no app handles the URI, the exception is swallowed and nothing
            // opens.
            javax.microedition.midlet.MIDlet.otherActivityState = 2;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            AdManager.getAdContainer().getContext().startActivity(intent);
        }
        catch (Exception ex)
        {
        }
    }

	public static Date currentTimestamp()
	{
		Date dt = new Date();
		dt.setTime(System.currentTimeMillis());

		return dt;
	}

    public static void openInGameBrowser(String url)
    {
        // Remaps the ad manager's language index for the browser: 1 and 2 are swapped, 20 becomes
        // 4, and every other index passes through unchanged. The language and URL are stored
        // before openBrowser runs.
        int lang = AdManager.getLanguageIndex();

        switch (lang)
        {
            case 1:
            {
                lang = 2;
                break;
            }
            case 2:
            {
                lang = 1;
                break;
            }
            case 20:
            {
                lang = 4;
                break;
            }
        }

        InGameBrowserActivity.language = lang;
        InGameBrowserActivity.setUrl(url);
        InGameBrowserActivity.openBrowser(url);
    }

	public static void clearCacheAndCookies(WebView view)
	{
		view.clearCache(true);
		view.clearHistory();

		view.getSettings();

		// From API 22, cookies are removed through CookieManager and flushed to storage. Older
		// releases need a CookieSyncManager started around the removal and synced afterwards.
		if (Build.VERSION.SDK_INT >= 22)
		{
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else
		{
			CookieSyncManager syncManager = CookieSyncManager.createInstance(view.getContext());

			syncManager.startSync();

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();

			syncManager.stopSync();
			syncManager.sync();
		}
	}


}
