/*
 * Receives the Facebook SDK login result and passes it to the game and to FacebookSocial's shared
 * static state. Cancel and error both set loginFailed and report status codes 4 and 2, and error
 * also logs out and resets the session. Success stores the current profile and access token,
 * reports 1, runs the opened handler and then requests further permissions.
 */
package com.solsatra.friends;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;

final class FacebookLoginCallback implements FacebookCallback<LoginResult>{
  @Override
  public final void onCancel() {
    FacebookSocial.loginFailed = true;
    GameEventBridge.onLoginStatus(4, "CANCEL");
  }

  @Override
  public final void onError(FacebookException error) {
    FacebookSocial.loginFailed = true;
    GameEventBridge.onLoginStatus(2, "ERROR");
    LoginManager.getInstance().logOut();
    FacebookSocial.resetSession();
  }

  @Override
  public final void onSuccess(LoginResult loginResult) {
		FacebookSocial.currentProfile = Profile.getCurrentProfile();
		FacebookSocial.currentAccessToken = AccessToken.getCurrentAccessToken();

		GameEventBridge.onLoginStatus(1, "OPENED");
		FacebookSocial.onLoginOpened();
    FacebookSocial.requestNewPermission(loginResult);
  }
}
