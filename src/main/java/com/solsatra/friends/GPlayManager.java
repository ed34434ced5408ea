/*
 * Static entry point for Google Play games sign-in, player data, achievements, the +1 button and
 * the player icon download. Each public query first calls isSignedIn, which goes through the
 * lazily created GameHelper, and only then touches the player or the API client. UI work is handed
 * to runnables: +1 show and hide tasks are posted to the activity's UI thread and read and write
 * the plusOne fields here. Sign-in runs SignInThread on a new thread, which posts SignInTask back
 * to the UI thread. signOut resets the preferences, pending lists, caches, the button and the
 * cached player.
 */
package com.solsatra.friends;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.solsatra.android.wrapper.AppContext;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Image;

public final class GPlayManager implements
GPlayListener
{	
	// internal variables
	private static GameHelper helper = null;	
	
	/**
	 * Copied into the helper's debugLogging only when the helper is created, so changing it
	 * afterwards does not affect an existing helper.
	 */
	private static boolean debugEnabled = true;

	/**
	 * Filled by getCurrentPlayer while signed in and cleared when sign-in is lost or signOut runs.
	 */
	private static Player currentPlayer = null;
	
	/**
	 * Button state shared with PlusOneButtonTask and PlusOneHideTask; the -1 defaults make the
	 * first show apply size, annotation and position unless the caller passes -1 itself.
	 */
	static ViewGroup plusOneContainer = null;
	static com.google.android.gms.plus.d plusOneButton = null;
	static String plusOneLink = "";
	static int plusOneSize = -1;
	static int plusOneAnnotation = -1;
	static int plusOneLeft = -1;
	static int plusOneTop = -1;
	static boolean plusOneVisible = false;
	/**
	 * Attached to the button each time PlusOneButtonTask applies a new link.
	 */
	static com.google.android.gms.plus.f plusOneCallback = new PlusShareListener();
	
	
	private static android.support.v4.app.r fragment = null;
	private static com.google.android.gms.games.c.b achievementsClient = null;
		
	/**
	 * Both lists are emptied by signOut.
	 */
	private static List<Object> pendingActions = new ArrayList<Object>();
	private static List<Object> pendingRequests = new ArrayList<Object>();

	static {
		new ArrayList<Object>();
		new ArrayList<Object>();
	}
		
	/**
	 * The first call needs AppContext.getActivity() to return a live activity, because the helper
	 * keeps its application context and creates a Handler.
	 */
	static GameHelper getHelper() {
		if (helper == null) {
			helper = new GameHelper(AppContext.getActivity());
			helper.debugLogging = debugEnabled;
			if (helper.debugLogging)
				helper.logDebug("Debug log enabled.");
		}
		return helper;
	}
		
	public static String getAccountName() {
		return null;
	}

	/**
	 * Null when signed out or when getCurrentPlayer yields no player; getPlayerName below follows
	 * the same path.
	 */
	public static String getPlayerId(){
		if (isSignedIn()) {
			Player player = getCurrentPlayer();
			if (player != null)
				return player.Ph();
		}
		return null;
	}
	
	public static String getPlayerName(){
		if (isSignedIn()) {
			Player player = getCurrentPlayer();
			if (player != null)
				return player.getDisplayName();
		}
		return null;
	}
	
	/**
	 * Loads the player from the API client once per signed-in session and reuses it; when sign-in
	 * is lost the cache is dropped, so a later session reloads it. getApiClient throws
	 * IllegalStateException if the helper holds no client.
	 */
	private static Player getCurrentPlayer() {
		if (isSignedIn()) {
			if (currentPlayer == null) {
				currentPlayer = com.google.android.gms.games.a_2.bnn.c(getHelper().getApiClient());
			}
		} else {
			currentPlayer = null;
		}
		return currentPlayer;
	}
	
	/**
	 * Only queues the work; the task runs later on the UI thread and does nothing there when not
	 * signed in.
	 */
	public static void showPlusOneButton(String link, int size, int annotation, int left, int top) {
		AppContext.getActivity().runOnUiThread(new PlusOneButtonTask(link, size, annotation, left, top));
	}
	
	/**
	 * Forces an sz query parameter equal to imageSize before fetching. With imageSize 50,
	 * "a/p.jpg" and "a/p.jpg?" both become "a/p.jpg?sz=50", and "a/p.jpg?x=1&sz=96" becomes
	 * "a/p.jpg?x=1&sz=50". Returns null if rewriting or download fails.
	 */
	private static Image downloadImage(String link) {
			InputStream inputStream = null;
			Image image = null;
		
			try {
				int sz = link.indexOf("?");
				
				// A '?' as the last character leaves no arguments to split, so only the parameter
				// is appended after it.
				if (sz < 0 || sz + 1 >= link.length()) { // link doesn't have args or ends with '?'
					if (sz < 0) {						// link doesn't have args
						link += "?sz=" + imageSize;
					} else { 					// link ends with '?'
						link += "sz=" + imageSize;
					}
				} else						// link has args. They might contain a "sz" value though. Check and change it.
				{
					String[] tok = link.substring(sz + 1).split("&");
					link = link.substring(0, sz + 1);
					int pos = 0;
					boolean hasSz = false;
					
					while (pos < tok.length) {
						// Matching is by substring, so a token such as xsz=3 is replaced as well;
						// the first token gets no leading '&'.
						if (tok[pos].indexOf("sz=") >= 0) {
							hasSz = true;
							link += (pos == 0 ? "" : "&") + "sz=" + imageSize;
						} else if (pos == 0){
							link += tok[pos];
						} else {
							link += "&" + tok[pos];
						}
						pos++;
					}
					if (hasSz == false) {	// link does not have sz. Add it at the end.
						link += "&sz=" + imageSize;
					}
				}
				
				
				
			} catch (Exception e) {
				new StringBuilder("GPLAY: Can not download image: ").append(link);
				e.printStackTrace();
				return null;
			}
			
			new StringBuilder("GPLAY: Link: ").append(link);
			
			// Any failure to open or decode is printed and leaves image null, and the finally
			// block closes the stream in both outcomes.
			try {
				inputStream = new URL(link).openStream();
				image = Image.createImage(inputStream);
			} catch (Exception e) {
				new StringBuilder("GPLAY: Can not download image: ").append(link);
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			return image;
	}

	/**
	 * True only when the helper reports flag 2 and the shared GameHelper.accessToken is neither
	 * null nor empty; InvalidateTokenTask sets the token to null, which turns this false.
	 */
	public static boolean isSignedIn() 
	{
		if (getHelper().hasFlag(2)) {
			if (GameHelper.accessToken != null) {
				if (!GameHelper.accessToken.isEmpty()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Skips when already signed in or while the helper's connecting flag is set; otherwise a new
	 * thread prepares a Looper and posts SignInTask to the UI thread, so the caller is not
	 * blocked.
	 */
	public static void signIn() {
		if (!isSignedIn()) {
			if (!getHelper().connecting) {
				Thread thread = new Thread(new SignInThread());
				thread.start();
			}
		}
	}
	
	public static void signOut() {
		// The preference values are reset first and unconditionally, so they change even when no
		// session exists.
		AppContext.putValue("GPlus_logged_in", new Boolean(false), "GooglePlus");
		AppContext.putValue("GPlus_logged_in_account", "", "GooglePlus");
							
		if (isSignedIn()) {
			GameHelper helper = getHelper();
			// no API client is ever created for the helper
			GoogleApiClient apiClient = null;
			if (apiClient == null || !apiClient.isConnected()) {
				helper.logDebug("GameHelper: signOut: was already disconnected, ignoring.");
			}
			else 
			{
				// Invalidation runs on a single-thread executor; shutdown lets the submitted task
				// finish while refusing new ones, and signOut continues without waiting for it.
				final InvalidateTokenTask invalidateTokenTask = new InvalidateTokenTask(helper);
				try 
				{
					final ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.submit(invalidateTokenTask);
					executor.shutdown();
				} 
				catch (Exception e)
				{
					helper.logDebug("GameHelper: invalidateAccessToken: exception thrown when executings:" + e.toString());
				}


				// Increments the stored cancellation count, starting from 0 when absent; a stored
				// 2 becomes 3.
				SharedPreferences sp = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0); 
				int newCount = sp.getInt("KEY_SIGN_IN_CANCELLATIONS", 0);
				SharedPreferences.Editor editor = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit();
				editor.putInt("KEY_SIGN_IN_CANCELLATIONS", newCount + 1);
				editor.commit();
				newCount = newCount + 1;
	
				
				if (helper.hasFlag(2)) { // Google+ ApiClient represent CLIENT_PLUS
					helper.logDebug("GameHelper: Clearing default account on PlusClient.");
					com.google.android.gms.plus.c.bzJ.e(null);
				}
	
				if (helper.hasFlag(1)) { // Google Games Api Client represents CLIENT_GAMES
					helper.logDebug("GameHelper: Signing out from the Google API Client.");
					try {
					com.google.android.gms.games.a_2.b(null);
					} catch (Exception e) {
						helper.logDebug("Sign out on Games Exception: " + e.toString());
					}
				}
	
				helper.logDebug("Disconnecting client.");
				// Clearing connecting before disconnecting lets a later signIn start a new flow
				// instead of being skipped.
				helper.shouldAutoConnect = false;
				helper.connecting = false;
				apiClient.disconnect();
			}
		}
		
		// This part runs whether or not a session existed: pending lists, caches and the cached
		// player are dropped and a visible +1 button is hidden.
		pendingRequests.clear();
		pendingActions.clear();
		
		imageCache.clear();
		urlCache.clear();
		pendingUrl = null;
		
		if (plusOneVisible) {
			hidePlusOneButton();
		}
		currentPlayer = null;
	}
		
	// Achievements	
	public static void unlockAchievement(String id) {
		new StringBuilder("GPLAY: UnlockAchievement: id: ").append(id);
		
		// The unlock is sent only when signed in; its result arrives later in
		// UnlockResultCallback, which describes the status code.
		if (isSignedIn()) {			
			com.google.android.gms.games.a_2.bnm.a(getHelper().getApiClient(), id).a(new UnlockResultCallback());		
		}
	}
	
	public static void showAchievements() {
		if (isSignedIn())
		{
			// Request code 1001 tags this activity's result when it comes back to the activity's
			// onActivityResult.
			Intent intent = com.google.android.gms.games.a_2.bnm.d(getHelper().getApiClient());
			AppContext.getActivity().startActivityForResult(intent, 1001);
		}
	}
	
	// PlusOne
	public static void hidePlusOneButton() {
		// Posted to the UI thread; the task hides the button only if it is marked visible.
		AppContext.getActivity().runOnUiThread(new PlusOneHideTask());
	}
	
	public static boolean isPlusOneVisible()
	{
		return plusOneVisible;
	}
	
	// Image
	private static HashMap<String, Image> imageCache = new HashMap<String, Image>();
	private static HashMap<String, String> urlCache = new HashMap<String, String>();
	/**
	 * Value written into the sz parameter by downloadImage.
	 */
	private static int imageSize = 50;
	private static String pendingUrl = null;
		
	/**
	 * Returns null when signed out, when no player is loaded or when Pj() is false; the download
	 * runs on the calling thread.
	 */
	public static Image getPlayerIcon()
	{
		Image img = null;
		if (isSignedIn()) {
			Player player = getCurrentPlayer();
			if (player != null && player.Pj()) {
				String iconUrl = player.Pl().toString();
				new StringBuilder("GPLAY: The User's icon url: ").append(iconUrl);
				img = downloadImage(iconUrl);
			}		
		}		
		return img;
	}
	
	/**
	 * Starts a thread that prepares a Looper and posts UiStartTask to the UI thread, which rebinds
	 * the helper to the current activity.
	 */
	public static void startUiThread() {
		
		Thread thread = new Thread(new UiLooperStarter());
		thread.start();		
	}
}
