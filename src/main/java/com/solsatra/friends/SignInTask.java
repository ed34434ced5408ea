/*
 * Runs on the UI thread, posted by SignInThread, to begin a user-initiated sign-in with the shared
 * helper. It first checks Google Play services availability, and on a nonzero code it shows the
 * platform error dialog when an activity exists and reports failure. Otherwise it re-enables
 * auto-connect and skips when a flow is already connecting. If no flow is running, it sets
 * connecting and calls GameHelper.connect, which reports failure itself when the helper has no
 * client.
 */
package com.solsatra.friends;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

final class SignInTask implements Runnable {
	SignInTask(SignInThread outer) {}

	@Override 
	public final void run() {
		GameHelper helper = GPlayManager.getHelper();
		helper.logDebug("GameHelper: beginUserInitiatedSignIn: resetting attempt count.");	

    	// 0 means services are available; any other value is a code that getErrorDialog can
    	// describe.
    	int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(helper.appContext);
        helper.logDebug("Google: isGooglePlayServicesAvailable returned " + errorCode);

        if (errorCode != 0) {
          helper.logDebug("Google: Google Play services not available. Show error dialog.");
            if (helper.activity == null) {
            	helper.logDebug("GameHelper: Google: No Activity. Can't show failure dialog!");
            } else {
            	// Request code 9002 tags the dialog's resolution result when it comes back to the
            	// activity's onActivityResult.
            	GooglePlayServicesUtil.getErrorDialog(errorCode, helper.activity, 9002, null).show();
            	helper.connectionResult = null;
            }
            helper.notifySignInResult(false);
        }
        else {
        	helper.shouldAutoConnect = true;

    		// no API client is ever created for the helper
    		GoogleApiClient apiClient = null;
    		if (apiClient != null && apiClient.isConnected()) {
    		  	helper.logWarning("!!! GameHelper WARNING: beginUserInitiatedSignIn() called when already connected. Calling listener directly to notify of success.");
    		  	helper.notifySignInResult(true);
    		  	return;
    		}

    		// Prevents a second flow while one is running; GPlayManager.signIn checks the same
    		// flag before starting a thread.
    		if (helper.connecting) {
    		    helper.logWarning("!!! GameHelper WARNING: beginUserInitiatedSignIn() called when already connecting. Be patient! You can only call this method after you get an onSignInSucceeded() or onSignInFailed() callback. Suggestion: disable the sign-in button on startup and also when it's clicked, and re-enable when you get the callback.");
    		    return;
    		}

    		helper.logDebug("GameHelper: Starting USER-INITIATED sign-in flow.");

    	    helper.logDebug("GameHelper: beginUserInitiatedSignIn: starting new sign-in flow.");

    	    helper.connecting = true;

    	    helper.connect();
        }
	}
}
