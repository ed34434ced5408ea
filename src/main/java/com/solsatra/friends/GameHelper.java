/*
 * Holds the sign-in state shared by GPlayManager and its tasks: the static access token, the
 * connecting and auto-connect flags, the activity and context, and an API client field.
 * GPlayManager creates one instance lazily; SignInTask sets connecting and calls connect. Results
 * reach the game through notifySignInResult, which queues event 8 with 1 for success and 0 for
 * failure. UiStartTask later rebinds activity and appContext to the current activity.
 */
package com.solsatra.friends;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.b_2;
import com.google.android.gms.games.c_2;
import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;

public final class GameHelper { 
	
	/**
	 * Static and shared by every helper; isSignedIn needs it non-null and non-empty, and
	 * InvalidateTokenTask sets it to null.
	 */
	public static String accessToken		= "";
		
	boolean  connecting		    	= false;		
	private boolean needsSetup  	= false;					
	Activity   activity 	    	= null;	
	Context    appContext           = null;	
	private GoogleApiClient apiClient   = null;		
	private int signInAttempts 	= 0;
	private boolean autoSignIn = false;
	
	Handler mHandler;	
	    	
	ConnectionResult connectionResult = null;		
	SignInFailureReason signInFailure = null;

	private boolean activityPending = false;
	boolean shouldAutoConnect = true;				
	    	
	boolean debugLogging = false;

    // Listener
    private GPlayListener listener = null;
    
	/**
	 * Needs a live activity, whose application context is kept; the Handler binds to the calling
	 * thread's Looper.
	 */
	public GameHelper(Activity activity) {		
		c_2 optionsBuilder = new c_2((byte) 0);
		// the built options are not kept
		new b_2(false, optionsBuilder.bnp, optionsBuilder.bnq, false, optionsBuilder.bns, null, optionsBuilder.bnu, false, false, false, null, (byte) 0);
		this.activity = activity;
		appContext = activity.getApplicationContext();
		mHandler = new Handler();
	}
	
	/**
	 * Throws IllegalStateException when no client is set, so GPlayManager's player and achievement
	 * calls fail if they reach here without one.
	 */
	public final GoogleApiClient getApiClient() {
		if (this.apiClient == null)
			throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
		
		return this.apiClient;
	}
	
	public final boolean hasFlag(int flag) { 
		return (0 & flag) != 0;
	}	

    static void logWarning(String error) {
	    String msg = "!!! GameHelper WARNING: " + error;
	}

	final void logDebug(String msg) {
	    if (debugLogging) {
	    	String message = "GameHelper: " + msg;
	    }
    }

	/**
	 * The failure text depends on whether signInFailure is set, but it only goes into the debug
	 * message; the game sees only 1 or 0.
	 */
	final void notifySignInResult(boolean success) { 
		logDebug("GameHelper: Notifying LISTENER of sign-in " + (success ? "SUCCESS" : (signInFailure != null ? "FAILURE (error)" : "FAILURE (no error)")));
		GameEventBridge.queueAdEvent(8, null, success ? 1 : 0);
	}
		
	/**
	 * Without a client the sign-in fails; does nothing if already connected. connecting is set
	 * before connect() so sign-in requests made meanwhile see the flow as running.
	 */
	final void connect() 
	{
	    if (apiClient == null) {
	    	connecting = false;
	    	notifySignInResult(false);
	    	return;
	    }
	    if (apiClient.isConnected()) {
	    	logDebug("GameHelper: Already connected.");
	        return;
	    }
	
	    logDebug("GameHelper: Starting connection.");
	    connecting = true;
	    apiClient.connect();
	}

}
