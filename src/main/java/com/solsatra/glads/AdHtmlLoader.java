/*
 * Picks HTML for fullscreen and interstitial ads at random. Offline fullscreen creatives are read
 * from the app's files directory, and interstitials from packaged assets chosen by screen size.
 * The shared static adIndex selects the variant for both. For offline ads it is the numeric suffix
 * of the file name, and for interstitials it indexes AdManager.languages. Callers get an empty
 * string rather than null when nothing can be read.
 */
package com.solsatra.glads;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.solsatra.android.wrapper.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class AdHtmlLoader {
     /**
      * Set through setAdIndex. It must be a valid index into AdManager.languages before
      * randomInterstitialHtml runs.
      */
     private static int adIndex;
     private static boolean hasFullscreenCache = false;
     private static boolean hasInterstitialCache = false;
     private static String fullscreenDir = "/glads/offline/fullscreen/";
     private static String interstitialDir = "ads/interstitials/";
    
	/**
	 * True as soon as one creative folder holds the HTML file for the current adIndex. A folder
	 * without that variant does not count.
	 */
	public static boolean hasOfflineFullscreenAd() {
		 String path = AppContext.getContext().getFilesDir().getAbsolutePath();
		 File offlineDir = new File(path + fullscreenDir);
		 if (offlineDir.exists()) {
			 String[] names = offlineDir.list();
			 for (String name : names) {
				if (offlineFileExists(name)) {
					return true;
				}
			}
		 }
		return false;
	}
	 private static String[] listOfflineFullscreenAds() {
		List<String> validAds = new ArrayList<String>();
		 String path = AppContext.getContext().getFilesDir().getAbsolutePath();

		 File offlineDir = new File(path + fullscreenDir);
		 if (offlineDir.exists()) {
			 String[] names = offlineDir.list();
			 for (String name : names) {
				if (offlineFileExists(name)) {
					validAds.add(name);
				}
			}
		 }
		return validAds.toArray(new String[0]);
	}
	/**
	 * Builds a path of the form files/glads/offline/fullscreen/<id>/<id>_<adIndex>.html. For
	 * example, with id "c7" and adIndex 2 it reads c7/c7_2.html.
	 */
	public static String randomOfflineFullscreenHtml() {
		 String randomAdCode = "";
		 String[] adDirectories;
	 
		 adDirectories = listOfflineFullscreenAds();
		 if (adDirectories.length == 0) {
			return "";
		 }
		 Random rand = new Random();
		 String randomAd = adDirectories[rand.nextInt(adDirectories.length)];
		 String path = AppContext.getContext().getFilesDir().getAbsolutePath();
		 randomAdCode = readFileText(path + fullscreenDir + randomAd + "/" + randomAd + "_" + adIndex + ".html");
		if (randomAdCode == null) {
			return "";
		}
		return randomAdCode;
	}
	 
	 /**
	  * The path is interstitialDir, then the size bucket, then <ad>/<ad>_<language>.html. The
	  * language comes from languages[adIndex].
	  */
	 public static String randomInterstitialHtml() {
		 String randomAdCode = "";
		 String randomAd;
		 String[] adDirectories;
		 adDirectories = listInterstitialAssets();
		 if (adDirectories.length == 0) {
			 return "";
		 }
		 Random rand = new Random();
		 randomAd = adDirectories[rand.nextInt(adDirectories.length)];
		 randomAdCode = readAssetText(interstitialDir + screenSizeBucket() + "/" + randomAd + "/" + randomAd + "_" + AdManager.languages[adIndex] + ".html");
		if (randomAdCode == null) {
			// If the current language's file cannot be read, it falls back to languages[0]. An
			// empty string is returned only if that also fails.
			randomAdCode = readAssetText(interstitialDir + screenSizeBucket() + "/" + randomAd + "/" + randomAd + "_" + AdManager.languages[0] + ".html");
		}
		if (randomAdCode == null) {
			return "";
		}
		return randomAdCode;
	}
	 private static String[] listInterstitialAssets() {
		 String[] adDirectories;
		try {
			adDirectories = AppContext.getContext().getAssets().list(interstitialDir + screenSizeBucket());
		} catch (IOException e) {
			// An unreadable asset folder is treated as having no interstitials.
			adDirectories = new String[0];
		}
		return adDirectories;
	}
	 // Picks the asset folder by the shorter side of the screen.
	 private static String screenSizeBucket() {
		 WindowManager windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		 Display display = windowManager.getDefaultDisplay();
		 int resolutionWidth = Math.max(display.getHeight(), display.getWidth());
		 // The shorter side wins, so the bucket does not change with orientation. For example,
		 // 1080x1920 gives 1080, which maps to "large", and 720x1280 gives 720, which maps to
		 // "medium".
		 resolutionWidth = Math.min(display.getHeight(), display.getWidth());
		if (resolutionWidth <= 320) {
			return "tiny";
		}
		if (resolutionWidth <= 640) {
			return "small";
		}
		if (resolutionWidth <= 768) {
			return "medium";
		}
		if (resolutionWidth <= 1080) {
			return "large";
		}
		return "xlarge";
	}
	/**
	 * Returns null on any failure, unlike the empty-string result callers give, so
	 * randomInterstitialHtml can tell a missing file apart and try the fallback language. The
	 * bytes are decoded with the platform default charset.
	 */
	private static String readAssetText(String filename) {
		String text = "";
		InputStream fis = null;
		try {
			fis = AppContext.getContext().getAssets().open(filename);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[100 * 1024]; 
			int read = 0;
			while ((read = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			text = bos.toString();
			fis.close();
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
		return text;
	}
	 /**
	  * Reads in 100 KB chunks and returns null if the file is missing or a read fails.
	  */
	 private static String readFileText(String filename) {
		 String text = "";
		try {
			 File file = new File(filename);
			 FileReader reader = new FileReader(file);
			 char[] buffer = new char[100 * 1024]; 
			 int read = 0;
			 while ((read = reader.read(buffer)) != -1) {
				// A full buffer is appended whole. A shorter read is cut to the count actually
				// read, so stale characters from an earlier chunk are not appended.
				if (read == (100 * 1024)) {
					text += new String(buffer);
				} else {
					text += new String(buffer).substring(0, read);
				}
			 }
			 reader.close();
		 } catch (FileNotFoundException e) {
			return null;
		 } catch (IOException e) {
			return null;
		 }
		 return text;
	 }
	 private static boolean offlineFileExists(String creativeId) {
		 String path = AppContext.getContext().getFilesDir().getAbsolutePath();
		 File offlineDir = new File(path + fullscreenDir, creativeId + "/" + creativeId + "_" + adIndex + ".html");
		 return offlineDir.exists();
	 }
	/**
	 * Changes which offline file and which interstitial language every later lookup uses.
	 */
	public static void setAdIndex(int newIDX) {
		adIndex = newIDX;
	}
 }
