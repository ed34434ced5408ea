package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.screen.RewardPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.friends.Friend;
import com.solsatra.friends.SocialBridge;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.endpoint.janus.JanusLinkCredentialEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusMeEndpoint;
import com.solsatra.gllib.federation.ClientTag;
import com.solsatra.gllib.federation.ResponseHolder;
import com.solsatra.gllib.federation.ServiceClient;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in with the social networks (1 Facebook, 6 Google) and what follows it on the game
 * services: the network's credential is linked to the player's account; when it already belongs
 * to another account, the player chooses which progress to keep. Also checks once per session
 * whether the cloud holds more progress than the device, and keeps the friend lists.
 */
public final class SocialNetworkManager {
    /** Set when a cloud save replaced the local one, until the reload has been reported. */
    public static boolean reloadSavegame;

    public SocialId[] profiles = new SocialId[7];
    public int currentSns;
    public int conflictSns;
    public boolean busy;
    public boolean pendingLogin;
    public boolean janusLinked;
    public boolean friendListLoaded;
    public boolean friendListFromCache;
    public boolean facebookRefreshRequested;
    public boolean googleRefreshRequested;
    public long facebookFriendsFetchTime;
    public long googleFriendsFetchTime;
    public LinkStatusHandler callback;
    public final ArrayDeque<Integer> pendingLoginSnsTypes = new ArrayDeque<Integer>();
    public final ArrayDeque<Integer> autoAuthorizeSnsTypes = new ArrayDeque<Integer>();
    /** 0 not checked, 1 loading the cloud save, 2 waiting for the player, 3 done. */
    private int cloudConflictState;

    /**
     * Signs in again to the networks the player was signed in to: one the network still holds is
     * only authorized with the game services, the others go through the network's sign-in.
     */
    public final void autologin(LinkStatusHandler handler, EmptyHolder holder) {
        this.callback = handler;
        int[] networks = { 1, 6 };
        boolean[] wanted = { Progression.isFacebookLoggedIn(), Progression.isGoogleLoggedIn() };
        for (int i = 0; i < networks.length; i++) {
            if (!wanted[i]) {
                continue;
            }
            int sns = networks[i];
            SocialBridge.setType(sns);
            if (SocialBridge.isReady()) {
                this.onSnsLoggedIn(true, sns);
                this.autoAuthorizeSnsTypes.add(sns);
            } else {
                this.pendingLoginSnsTypes.add(sns);
            }
        }
    }

    /** Signs in to the network, or out of it when it is connected. */
    public final void loginToSocialNetwork(int sns, LinkStatusHandler handler) {
        if (OnlineManager.getSnsConnectionFlags()[sns]) {
            OnlineManager.onSnsDisconnected(sns);
            return;
        }
        this.callback = handler;
        this.currentSns = sns;
        this.busy = true;
        this.pendingLogin = true;
        SocialBridge.setType(sns);
        SocialBridge.initialize();
    }

    public final void onGoogleLoginStatusChanged(boolean signedIn) {
        if (this.pendingLogin && this.currentSns == 6) {
            this.pendingLogin = false;
            this.onSnsLoggedIn(signedIn, 6);
            if (signedIn) {
                this.authorizeWithNewCreds();
            }
        } else if (!signedIn && OnlineManager.getSnsConnectionFlags()[6]) {
            OnlineManager.onGoogleDisconnected();
        }
    }

    /** Keeps the identity the network reports, with a game client signed in as it. */
    public final void onSnsLoggedIn(boolean success, int sns) {
        GLLib.log("MiraDebug:Online:SNS: On SNS Logged In: " + sns + " success = " + success);
        SocialBridge.setType(sns);
        // Facebook names its user through the current friend; no user id there is a failed sign-in.
        Friend me = sns == 6 ? null : SocialBridge.getCurrentFriend();
        if (!success || (sns != 6 && "".equals(me.getId()))) {
            this.currentSns = sns;
            this.onLoggedIn(-1);
            return;
        }
        SocialId id = new SocialId();
        id.provider = sns;
        if (sns == 6) {
            id.userId = SocialBridge.getUserId();
            id.name = SocialBridge.getPlayerName();
        } else {
            id.userId = me.getId();
            id.name = me.name;
        }
        id.children = new ArrayList<SocialId>();
        String credential = id.getCredential();
        id.serviceClient = new ServiceClient(OnlineManager.getSocialStorage(), new ClientTag(credential.substring(0, credential.indexOf(':')), id.userId, SocialBridge.getPassword()));
        this.profiles[sns] = id;
    }

    /** Reads the player's account, then links the network's credential to it. */
    public final void authorizeWithNewCreds() {
        if (this.profiles[this.currentSns] == null) {
            return;
        }
        this.busy = true;
        OnlineManager.getSocialStorage().getAuthService().getMe(new JanusMeEndpoint(), "janus_me", new JanusMeResponseHandler(this));
    }

    /** The end of a sign-in: 0 success, 429 credential taken, -1 failure. */
    public final void onLoggedIn(int status) {
        GLLib.log("MiraDebug:Online:SNS: On Logged In: " + this.currentSns + " status = " + status);
        this.busy = false;
        if (status != 0) {
            this.profiles[this.currentSns] = null;
        } else if (this.currentSns == 1) {
            this.facebookRefreshRequested = true;
        } else {
            this.googleRefreshRequested = true;
        }
        if (this.callback != null) {
            this.callback.applyLinkStatus(status, this.currentSns, false);
        }
    }

    /** The credentials listed in a Janus "me" answer, or null when it has none. */
    final ArrayList readCredentials(ResponseHolder response) {
        try {
            JSONArray list = new JSONObject(response.getBody()).getJSONArray("credentials");
            ArrayList<String> credentials = new ArrayList<String>();
            for (int i = 0; i < list.length(); i++) {
                credentials.add(list.getString(i));
            }
            return credentials;
        } catch (Exception e) {
            GLLib.logException(e);
            return null;
        }
    }

    /**
     * When the account holding the network's credential has no other credential, it has no
     * progress of its own: the credential is moved to the player's account and true is returned.
     */
    final boolean resolveWithoutPlayer(ArrayList credentials, ArrayList otherCredentials) {
        SocialId id = this.profiles[this.currentSns];
        for (int i = 0; i < otherCredentials.size(); i++) {
            if (!otherCredentials.get(i).equals(id.getCredential()) && !credentials.contains(otherCredentials.get(i))) {
                return false;
            }
        }
        this.moveCredentialHere();
        return true;
    }

    /** Loads the newest save of the account that holds the network's credential. */
    final void beginResolveConflict(boolean replace, boolean show) {
        CloudSaveManager.getInstance().startLoad(this.profiles[this.currentSns], new LoadSavegameCallback(this, replace, show));
    }

    private void moveCredentialHere() {
        ClientTag tag = this.profiles[this.currentSns].serviceClient.clientTag;
        OnlineManager.getSocialStorage().getAuthService().linkCredential(new JanusLinkCredentialEndpoint(tag.toString(), tag.key, "overwrite"), "janus_link", new LinkCredentialsCallback(this, false));
    }

    /**
     * The player's choice: 0 continue with the other account's progress, 1 and 2 keep this
     * device's progress, 3 cancel the sign-in.
     */
    public final void resolveLoginConflict(int choice) {
        GLLib.log("MiraDebug:Online:SNS: Resolve Login Conflict: " + choice);
        if (choice == 0) {
            // This device's credential joins the other account; the game then reloads its save.
            ClientTag device = OnlineManager.getSocialStorage().clientTag;
            this.profiles[this.currentSns].serviceClient.getAuthService().linkCredential(new JanusLinkCredentialEndpoint(device.toString(), device.key, "overwrite"), "janus_link", new LinkCredentialsCallback(this, true));
            reloadSavegame = true;
        } else if (choice == 3) {
            this.logout(this.currentSns);
            this.onLoggedIn(-1);
        } else {
            this.moveCredentialHere();
        }
    }

    /** Once per session, after sign-in: is there more progress in the cloud than here? */
    public final void processCloudConflict() {
        if (this.cloudConflictState != 0) {
            return;
        }
        this.cloudConflictState = 1;
        ServiceClient client = OnlineManager.getSocialStorage();
        SocialId own = new SocialId();
        own.userId = client.clientTag.id;
        own.serviceClient = client;
        CloudSaveManager.getInstance().startLoad(own, new CloudConflictCallback(this));
    }

    /** Offers the cloud save when it holds more play time than this device. */
    final void showCloudConflict() {
        SessionState cloud = CloudSaveManager.getInstance().cloudData;
        if (cloud.timestampMs <= Progression.getInstance().accumulated) {
            resolveCloudConflict(4);
            return;
        }
        this.cloudConflictState = 2;
        RewardPopup popup = RewardPopup.getInstance();
        popup.setData(cloud, true, true, true, this.currentSns, this.conflictSns);
        ScreenManager.getInstance().queueLaunch(popup);
    }

    /** 0 take the cloud save, 1 keep this device's and upload it, 4 nothing to resolve. */
    public static void resolveCloudConflict(int choice) {
        SocialNetworkManager manager = OnlineManager.getSnsManager();
        manager.cloudConflictState = 3;
        CloudSaveManager.getInstance().setSaveAvailable(true);
        if (choice == 0) {
            manager.janusLinked = true;
            reloadSavegame = true;
        } else if (choice == 1) {
            SaveManager.markDirty(0);
        }
    }

    public final boolean shouldRefreshFriends(int sns) {
        boolean requested = sns == 1 ? this.facebookRefreshRequested : this.googleRefreshRequested;
        return requested && this.profiles[sns] != null && OnlineManager.getSnsConnectionFlags()[sns];
    }

    /** Asks the network for the friend list; it reports back through friendListLoaded. */
    public final void startDownloadFriendList(int sns) {
        if (sns == 1) {
            this.facebookRefreshRequested = false;
            this.facebookFriendsFetchTime = System.currentTimeMillis();
        } else {
            this.googleRefreshRequested = false;
            this.googleFriendsFetchTime = System.currentTimeMillis();
        }
        SocialBridge.setType(sns);
        SocialBridge.refreshFriends();
    }

    /** Copies the friends the networks hold into the identities and hands them to the game. */
    public final void refreshFriendList() {
        int[] networks = { 1, 6 };
        for (int sns : networks) {
            SocialId user = this.profiles[sns];
            if (user == null) {
                continue;
            }
            SocialBridge.setType(sns);
            user.children = new ArrayList<SocialId>();
            for (int i = 0; i < SocialBridge.getCurrentCount(); i++) {
                Friend friend = SocialBridge.getFriendAt(i);
                if (friend != null) {
                    SocialId id = new SocialId();
                    id.provider = sns;
                    id.userId = friend.getId();
                    id.name = friend.name;
                    user.children.add(id);
                }
            }
            OnlineManager.onFriendsLoaded(sns);
        }
    }

    public final void logout(int sns) {
        SocialBridge.setType(sns);
        SocialBridge.signOut();
        this.profiles[sns] = null;
    }
}
