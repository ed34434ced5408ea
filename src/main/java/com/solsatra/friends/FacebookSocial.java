package com.solsatra.friends;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solsatra.android.GAND.GloftLB2P.GameEventBridge;
import com.solsatra.android.wrapper.AppContext;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's Facebook side: sign-in through the Facebook SDK, the player as a Friend, the friend
 * list, friend photos and posting.
 */
public final class FacebookSocial {
	static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
	/** Size friend photos are asked for and scaled to. */
	static int photoWidth = 50;
	static int photoHeight = 50;
	static Profile currentProfile = null;
	static AccessToken currentAccessToken = null;

	private static boolean initialized = false;
	private static boolean askedForFriends = false;
	/** Set when a sign-in is cancelled or fails, cleared when the next one starts. */
	static boolean loginFailed = false;
	/** 0 lists every friend, 1 only the selected ones. */
	private static int mode = 0;
	private static Friend me = null;
	/** Stands for the player until the sign-in has named one: a friend with an empty id. */
	private static final Friend nobody = new Friend();
	private static final ArrayList<Friend> friends = new ArrayList<Friend>();
	private static final FriendIdTracker photoFailures = new FriendIdTracker();

	private FacebookSocial() {
	}

	/** Registers the login callback once, then signs in. */
	static void initialize() {
		if (!initialized) {
			LoginManager.getInstance().registerCallback(null, new FacebookLoginCallback());
			initialized = true;
		}
		connectAccount(null, null);
	}

	static boolean isReady() {
		return me != null;
	}

	static boolean isLoggedIn() {
		return currentAccessToken != null;
	}

	/** Starts the Facebook sign-in; the SDK answers FacebookLoginCallback. */
	static void connectAccount(String user, String password) {
		askedForFriends = false;
		loginFailed = false;
		LoginManager.getInstance().logInWithReadPermissions(AppContext.getActivity(), READ_PERMISSIONS);
	}

	/** The access token, which the game's services take as the Facebook password. */
	static String getPassword() {
		return currentAccessToken == null ? null : currentAccessToken.getToken();
	}

	static void setMode(int listMode) {
		mode = listMode;
	}

	/** The signed-in player, made from the Facebook profile. */
	static void onLoginOpened() {
		if (currentProfile == null) {
			return;
		}
		me = new Friend();
		me.id = currentProfile.getId();
		me.name = currentProfile.getName();
		me.firstName = currentProfile.getFirstName();
		me.lastName = currentProfile.getLastName();
	}

	/** Asks once more for the friend list permission when the player did not grant it. */
	static void requestNewPermission(LoginResult result) {
		if (!askedForFriends && !result.getRecentlyGrantedPermissions().contains("user_friends")) {
			askedForFriends = true;
			LoginManager.getInstance().logInWithReadPermissions(AppContext.getActivity(), Arrays.asList("user_friends"));
		}
	}

	static Friend getCurrentFriend() {
		return me != null ? me : nobody;
	}

	private static List<Friend> currentList() {
		if (mode == 0) {
			return friends;
		}
		ArrayList<Friend> selected = new ArrayList<Friend>();
		for (Friend friend : friends) {
			if (friend.selected) {
				selected.add(friend);
			}
		}
		return selected;
	}

	static int getCurrentCount() {
		return currentList().size();
	}

	static Friend getFriendAt(int index) {
		List<Friend> list = currentList();
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/** Loads the friend list again; the game is told when it has arrived. */
	static void refreshFriends() {
		friends.clear();
		syncFriends();
	}

	/** Adds the friends Facebook lists that are not known yet. */
	static void syncFriends() {
		if (currentAccessToken == null) {
			return;
		}
		GraphRequest.newMyFriendsRequest(currentAccessToken, new GraphRequest.GraphJSONArrayCallback() {
			@Override
			public void onCompleted(JSONArray objects) {
				for (int i = 0; objects != null && i < objects.length(); i++) {
					JSONObject object = objects.optJSONObject(i);
					if (object != null && findFriend(object.optString("id")) == null) {
						Friend friend = new Friend();
						friend.id = object.optString("id");
						friend.name = object.optString("name");
						friend.firstName = object.optString("first_name");
						friend.lastName = object.optString("last_name");
						friends.add(friend);
					}
				}
				GameEventBridge.onSocialDataLoaded();
			}
		}).executeAsync();
	}

	private static Friend findFriend(String id) {
		for (Friend friend : friends) {
			if (friend.id.equals(id)) {
				return friend;
			}
		}
		return null;
	}

	/** Shares the message through the apps the device offers. */
	static void postMessage(String title, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		AppContext.getActivity().startActivity(Intent.createChooser(intent, title));
	}

	/** Signs out of Facebook and forgets the session. */
	static void signOut() {
		LoginManager.getInstance().logOut();
		resetSession();
	}

	static void resetSession() {
		currentAccessToken = null;
		currentProfile = null;
		me = null;
		friends.clear();
	}

	/** A friend's profile picture at the photo size; null for a friend whose photo failed before. */
	static InputStream openPhotoStream(String id) throws java.io.IOException {
		if (photoFailures.removedIds.containsKey(id)) {
			return null;
		}
		return new URL("https://graph.facebook.com/" + id + "/picture?width=" + photoWidth + "&height=" + photoHeight).openStream();
	}

	static void onPhotoLoadFailed(String id) {
		photoFailures.remove(id);
	}
}
