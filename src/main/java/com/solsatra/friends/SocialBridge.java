/*
 * Routes social features to the backend named by the static platform type: type 1 calls
 * FacebookSocial, type 6 calls GPlayManager. A query gets null, 0 or false when the active type
 * has no matching call, and an action is then skipped. Friend refresh, sync and message posting
 * run later on the activity's UI thread as Runnable tasks. initialize starts whichever backend the
 * type names when it is called, so setType must come first to take effect.
 */
package com.solsatra.friends;

import com.solsatra.android.wrapper.AppContext;

import javax.microedition.lcdui.PlatformImage;

public final class SocialBridge {

	// 1 = Facebook, 6 = Google Play
	static int				platformType						= 1;

	public static com.solsatra.friends.Friend getCurrentFriend() {
		com.solsatra.friends.Friend currentFriend = null;
		if (platformType == 1)
			currentFriend = FacebookSocial.getCurrentFriend();
		return currentFriend;
	}

	/**
	 * Friend counts and lookups are answered only for type 1, giving 0 or null otherwise.
	 */
	public static int getCurrentCount() {
		int currentCount = 0;
		if (platformType == 1)
			currentCount = FacebookSocial.getCurrentCount();
		return currentCount;
	}

	public static void showPlusOneButton(String s, int i, int j, int k, int l) {
		if (platformType == 6)
			GPlayManager.showPlusOneButton(s, i, j, k, l);
	}

	public static void setMode(int listMode) {
		if (platformType == 1)
			FacebookSocial.setMode(listMode);
	}

	public static com.solsatra.friends.Friend getFriendAt(int index) {
		com.solsatra.friends.Friend friend = null;
		if (platformType == 1)
			friend = FacebookSocial.getFriendAt(index);
		return friend;
	}

	/**
	 * Type 6 has no password, so its account name is returned in its place; other types give null.
	 */
	public static String getPassword() {
		String s = null;
		if (platformType == 1)
			s = FacebookSocial.getPassword();
		else if (platformType == 6)
			s = GPlayManager.getAccountName();
		return s;
	}

	public static int getType() {
		return platformType;
	}

	public static void connectAccount(String user, String password) {
		if (platformType == 1)
			FacebookSocial.connectAccount(user, password);
	}

	public static void initialize() {
		// otherActivityState is set to 1 for every type, including ones that start no backend.
		javax.microedition.midlet.MIDlet.otherActivityState = 1;

		// No other type starts a backend, so isReady and isLoggedIn stay false for them.
		if (platformType == 1) {
			FacebookSocial.initialize();
		} else if (platformType == 6) {
			GPlayManager.signIn();
		}
	}

	public static boolean isReady() {
		boolean flag = false;
		if (platformType == 1)
			flag = FacebookSocial.isReady();
		else if (platformType == 6)
			flag = GPlayManager.isSignedIn();
		return flag;
	}

	/**
	 * Only type 1 has a logged-in state; a type 6 sign-in shows up through isReady instead.
	 */
	public static boolean isLoggedIn() {
		boolean flag = false;
		if (platformType == 1)
			flag = FacebookSocial.isLoggedIn();
		return flag;
	}

	/**
	 * True once the last type 1 sign-in ended without a user (cancelled or failed); type 6 reports
	 * its sign-in through the game's command queue instead.
	 */
	public static boolean hasLoginFailed() {
		boolean flag = false;
		if (platformType == 1)
			flag = FacebookSocial.loginFailed;
		return flag;
	}

	public static void hidePlusOneButton() {
		if (platformType == 6) {
			GPlayManager.hidePlusOneButton();
		}
	}

	public static void showAchievements() {
		if (platformType == 6) {
			GPlayManager.showAchievements();
		}
	}

	public static void signOut() {
		if (platformType == 1) {
			FacebookSocial.signOut();
		} else if (platformType == 6) {
			GPlayManager.signOut();
		}
	}

	public static boolean isPlusOneVisible() {
		boolean flag = false;
		if (platformType == 6) {
			flag = GPlayManager.isPlusOneVisible();
		}
		return flag;
	}

	/**
	 * Only type 6 has a player id, name and avatar; other types get null from these three getters.
	 */
	public static String getUserId() {
		if (platformType == 6) {
			return GPlayManager.getPlayerId();
		}
		return null;
	}

	public static String getPlayerName() {
		if (platformType == 6) {
			return GPlayManager.getPlayerName();
		}
		return null;
	}

	public static PlatformImage getAvatar() {
		if (platformType == 6) {
			return GPlayManager.getPlayerIcon();
		}
		return null;
	}

	public static void release() {
		if (platformType == 6) {
			GPlayManager.startUiThread();
		}
	}

	public static void refreshFriends() {
		// The type is captured now, so a setType before the task runs does not change what it
		// does.
		int type = platformType;
		AppContext.getActivity().runOnUiThread(new FriendsRefreshTask(type));
	}

	public static void syncFriends() {
		int type = platformType;
		AppContext.getActivity().runOnUiThread(new FriendsSyncTask(type));

	}

	/**
	 * Changing the type neither signs out the old backend nor starts the new one; initialize must
	 * run again for that.
	 */
	public static void setType(int type) {
		platformType = type;
	}

	public static void postMessage(String title, String message) {
		// Unlike refresh and sync, the type is not captured here; the task reads it on the UI
		// thread, so a later setType decides whether it posts.
		AppContext.getActivity().runOnUiThread(new FriendsMessageTask(title, message));
	}

	public static void unlockAchievement(String achievementId) {

		// Achievements exist only for type 6; other types drop the unlock.
		if (platformType == 6)
			GPlayManager.unlockAchievement(achievementId);
	}

}
