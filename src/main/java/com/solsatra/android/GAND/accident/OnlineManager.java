/*
 * Runs the game's online layer from a per-frame tick. In a fixed order, update handles bans,
 * social-storage startup, a CRM feed state machine, profile upload and download, social-network
 * logins and friend reloads, gift messages, section and reward events, cloud save polling and a
 * periodic home-city upload. State is static and shared: startSocialStorage makes the
 * ServiceClient in socialStorage once, and every request uses it. onFriendsLoaded fills
 * friendEntries, and the friend list and avatar loading read it. VisibilityListeners hear of
 * friend changes and disconnects. Birthdate, gender, shop and notification settings and keyed
 * timestamps are saved to a RecordStore under fixed keys.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.listener.VisibilityListener;
import com.solsatra.android.GAND.sns.ConfirmListener;
import com.solsatra.android.GAND.sns.EmptyHolder;
import com.solsatra.android.GAND.sns.FeedManager;
import com.solsatra.android.GAND.sns.GiftManager;
import com.solsatra.android.GAND.sns.GiftResponseListener;
import com.solsatra.android.GAND.sns.LinkStatusHandler;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.android.GAND.sns.PeriodicTimer;
import com.solsatra.android.GAND.sns.PlayerReporter;
import com.solsatra.android.GAND.sns.ReportListener;
import com.solsatra.android.GAND.sns.SaveRestoreListener;
import com.solsatra.android.GAND.sns.SocialNetworkManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.ConnectScreen;
import com.solsatra.android.GAND.screen.HermesGiftingPopup;
import com.solsatra.android.GAND.screen.IdleTimeoutScreen;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.RewardPanel;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopHud;
import com.solsatra.android.GAND.screen.SplashScreen;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.social.SocialId;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.wrapper.AppContext;
import com.solsatra.friends.SocialBridge;
import com.solsatra.glads.AdManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.crm.CrmManager;
import com.solsatra.gllib.crm.HestiaConfig;
import com.solsatra.gllib.crm.PlayerProfile;
import com.solsatra.gllib.federation.ClientTag;
import com.solsatra.gllib.federation.ServiceClient;
import com.solsatra.gllib.federation.UpdateManager;
import com.solsatra.gllib.federation.listener.AuthListener;
import com.solsatra.gllib.federation.listener.StateListener;
import com.solsatra.gllib.endpoint.iris.IrisGetAssetEndpoint;
import com.solsatra.gllib.endpoint.eve.EveInitEndpoint;
import com.solsatra.gllib.endpoint.janus.JanusSetDeviceInfoEndpoint;
import com.solsatra.gllib.endpoint.hermes.HermesRetrieveMessagesEndpoint;
import com.solsatra.gllib.endpoint.seshat.GetBatchProfilesRequest;
import com.solsatra.gllib.endpoint.seshat.PutDataRequest;
import com.solsatra.gllib.endpoint.seshat.SetVisibilityRequest;
import com.solsatra.gllib.federation.PandoraService;
import com.solsatra.gllib.federation.ServiceConfigLoader;
import com.solsatra.gllib.federation.ServiceDiscoveryCallback;
import com.solsatra.gllib.stream.CloudStorage;
import com.solsatra.sdk.tracking.TrackingSdk;
import com.solsatra.social.share.SocialShare;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and almost every method is static. The one instance from getInstance exists so
 * startSocialStorage can register it for ban and update callbacks, and those handlers write the
 * same static flags that update reads.
 */
public final class OnlineManager implements AuthListener, StateListener
{
    private static boolean mandatoryUpdate  = false;
    private static boolean optionalUpdate   = false;
    private static boolean updateWifiOnly   = false;
    private static boolean banned           = false;
    private static boolean enabled          = true;
    private static boolean authStarted      = false;
    private static boolean isMale           = false;
    private static boolean shopEnabled      = true;
    /**
     * Connection flags indexed by social network type. This code reads index 1 for Facebook and
     * index 6 for Google, so the array must stay at least 7 long.
     */
    private static boolean[] snsConnected   = new boolean[7];
    /**
     * While false, update retries avatar loading for friends each tick until every friend with a
     * profile has one.
     */
    private static boolean allFriendsLoaded = true;
    static boolean snsLoginPending          = false;
    /**
     * Cached age in years; -1 means getAge must recompute it from birthdate on its next call.
     */
    private static int age                  = 0;
    /**
     * Countdown, in the units of update's deltaTime, to the next home-city upload: the first fires
     * after 60000, later ones after 600000.
     */
    private static int refreshCountdown     = 60000;
    /**
     * Null after a ban that came with no ban text, otherwise the text getBanReason found for the
     * current language.
     */
    private static String banReason         = "";
    private static String birthdate         = null;
    private static String downloadLink;
    private static OnlineManager instance;
    private static JSONObject banInfo;
    /**
     * Keyed times from GameClock.getAdjustedTime, saved and restored by writeTimestamps and
     * readTimestamps.
     */
    private static HashMap<String, Long> timestamps;
    private static SocialNetworkManager snsManager;
    public static ServiceClient socialStorage;
    static ArrayList<CityEntry> friendEntries;
    static FeedManager crmHandler;
    static PlayerReporter profileHandler;
    /**
     * Its enabled field gates gift-message fetching and cloud-conflict processing; while it is
     * false and the timer is due, update calls startSocialStorage.
     */
    static PeriodicTimer secureTimer;
    /**
     * addListener keeps this list free of duplicates, and the notify methods walk it in list
     * order.
     */
    private static ArrayList<VisibilityListener> listeners;

    static
    {
        new ConcurrentHashMap<>();
        crmHandler = new FeedManager();
        profileHandler = new PlayerReporter();
        secureTimer = new PeriodicTimer(30000);
        friendEntries = new ArrayList<CityEntry>();
        timestamps = new HashMap<String, Long>();
        snsManager = new SocialNetworkManager();
        listeners = new ArrayList<VisibilityListener>();
    }

    /**
     * Called each frame with the elapsed time. Each stage below works off flags and timers set by
     * callbacks, so a request started in one tick is finished in a later one. The CRM stage is
     * wrapped in a catch that swallows any exception, so the stages after it still run.
     */
    public static void update(final int deltaTime)
    {
        // Once a ban has been shown, or the services were stopped, enabled is false and every
        // later tick returns here, so nothing below runs until it is set back to true.
        if (!OnlineManager.enabled)
        {
            return;
        }
        // A ban is acted on only when no state is loading, so the splash is backed out on the
        // first tick after a load ends.
        if (OnlineManager.banned)
        {
            if (!StateManager.getInstance().isLoading)
            {
                if (OnlineManager.banReason == null)
                {
                    TextManager.getText(16733);
                }
                SplashScreen.getInstance().onBack();
                OnlineManager.enabled = false;
            }
        }

        // Startup is retried only while the secure timer is off and due; startSocialStorage pauses
        // this timer as it runs.
        if (OnlineManager.authStarted && !OnlineManager.secureTimer.enabled && OnlineManager.secureTimer.isDue())
        {
            startSocialStorage();
        }

        try
        {
            final FeedManager crmHandler = OnlineManager.crmHandler;
            // An expired feed clears its expiry and the long timer's timestamp, and in phase 1
            // also the short timer's, so the state machine below starts from reset timers.
            if (crmHandler.isExpired())
            {
                crmHandler.expiryEpochSec = 0L;
                crmHandler.longTimer.lastTimestamp = 0L;
                if (crmHandler.phase == 1)
                {
                    crmHandler.shortTimer.lastTimestamp = 0L;
                }
            }
            // Feed phases: 0 and 1 wait to start the first feed, 2 waits for the initialization
            // result, 3 is ready and refreshes on the long timer, and 4 waits for that refresh's
            // result.
            switch (crmHandler.phase)
            {
                case 0:
                case 1:
                {
                    if (crmHandler.refreshPending && crmHandler.shortTimer.isDue())
                    {
                        crmHandler.startInitialFeed();
                        break;
                    }
                    break;
                }
                case 2:
                {
                    // This phase does nothing until takeOperationResult returns 0.
                    if (HestiaConfig.getInstance().takeOperationResult() == 0)
                    {
                        HestiaConfig.getInstance();
                        if (HestiaConfig.getLastError() == 0)
                        {
                            // Success without a session token moves to phase 1. With a token it
                            // moves to phase 3, zeroes the long timer's timestamp and reports
                            // device model, carrier, firmware and language. Both paths then reload
                            // the feed state.
                            if (!HestiaConfig.getInstance().session.hasToken())
                            {
                                GLLib.log("CrmConfig initialize success -> offline");
                                crmHandler.phase = 1;
                            }
                            else
                            {
                                GLLib.log("CrmConfig initialize success");
                                crmHandler.phase = 3;
                                crmHandler.longTimer.lastTimestamp = 0L;
                                final JanusSetDeviceInfoEndpoint ep = new JanusSetDeviceInfoEndpoint();
                                ep.model = AppContext.getDeviceName();
                                ep.carrier = AppContext.getCarrier();
                                ep.firmware = AppContext.getFirmwareVersion();
                                ep.downloadCode = "N/A";
                                ep.language = GeomUtil.languageCodeFor(TextManager.language);
                                OnlineManager.socialStorage.getAuthService().setDeviceInfo(ep, "janus_setdeviceinfo", null);
                            }
                            crmHandler.loadFeedState();
                        }
                        else
                        {
                            GLLib.log("CrmConfig initialize error");
                            crmHandler.phase = 0;
                        }
                        // The short timer is unpaused on every outcome, so phases 0 and 1 can
                        // start the feed again after an error.
                        crmHandler.shortTimer.setPaused(false);
                    }
                    break;
                }
                case 3:
                {
                    // A refresh needs both a due long timer and hasRetryFlag, which the profile
                    // report sets. The long timer stays paused until phase 4 has the result.
                    if (crmHandler.longTimer.isDue() && crmHandler.hasRetryFlag)
                    {
                        HestiaConfig.getInstance().startOperation(new Object[] { 1, 1 });
                        crmHandler.phase = 4;
                        crmHandler.longTimer.setPaused(true);
                    }
                    // Deferred feed data is applied once, and only while in phase 3.
                    if (crmHandler.applyDeferred)
                    {
                        crmHandler.applyDeferred = false;
                        crmHandler.applyFeedData();
                        break;
                    }
                    break;
                }
                case 4:
                {
                    // Waits for the result of operation 1, the refresh started in phase 3.
                    if (HestiaConfig.getInstance().takeOperationResult() == 1)
                    {
                        HestiaConfig.getInstance();
                        if (HestiaConfig.getLastError() == 0)
                        {
                            // After a success the refresh interval is 300000 and the failure
                            // counter resets to 0.
                            crmHandler.longTimer.enabled = true;
                            crmHandler.longTimer.intervalMs = 300000;
                            crmHandler.failCount = 0;
                            AppContext.onCrmRefreshed();
                        }
                        else
                        {
                            // After a failure the interval is taken from refreshIntervals at
                            // failCount, which stops growing at tierCount - 1 so the index stays
                            // in range. With tierCount 3, successive failures use indices 0, 1, 2,
                            // 2 and so on.
                            crmHandler.longTimer.intervalMs = crmHandler.refreshIntervals[crmHandler.failCount];
                            if (crmHandler.failCount < crmHandler.tierCount - 1)
                            {
                                ++crmHandler.failCount;
                            }
                        }
                        // Either way the feed returns to phase 3, its long timer resumes and its
                        // state is reloaded.
                        crmHandler.longTimer.setPaused(false);
                        crmHandler.phase = 3;
                        crmHandler.loadFeedState();
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex)
        {}
        // While the short timer is off, this stage makes the stored profile public and reads
        // birthdate and gender. Once that timer is on, it uploads stats and handles the server's
        // answer.
        final PlayerReporter profileHandler = OnlineManager.profileHandler;
        // Leaving this block early skips only the profile sync while uploads are throttled.
        profileSync:
        if (PlayerProfile.getInstance().registered)
        {
            if (!profileHandler.shortTimer.enabled)
            {
                if (profileHandler.shortTimer.isDue())
                {
                    // Visibility is set only with a network, and the short timer stays paused
                    // until ReportListener handles the answer.
                    if (GLLib.isNetworkAvailable())
                    {
                        try
                        {
                            final JSONObject json = new JSONObject();
                            json.put("*", "public");
                            final SetVisibilityRequest req = new SetVisibilityRequest("merge");
                            req.visibility = json;
                            profileHandler.shortTimer.setPaused(true);
                            OnlineManager.socialStorage.getStorageService().request(req, "", new ReportListener(profileHandler));
                        }
                        catch (JSONException ex2)
                        {}
                    }
                    // The profile is read even without a network. A non-empty birthdate replaces
                    // the stored one, sets age to -1 so getAge recomputes it, and pushes age and
                    // gender to the platform.
                    final JSONObject profile = new JSONObject();
                    if (PlayerProfile.getInstance().getProfile(profile) == 0)
                    {
                        final String string = profile.optString("birthdate", (String)null);
                        final boolean male = "male".equalsIgnoreCase(profile.optString("gender"));
                        if (string != null && !string.isEmpty())
                        {
                            OnlineManager.birthdate = string;
                            OnlineManager.isMale = male;
                            OnlineManager.age = -1;
                            syncProfileToPlatform();
                        }
                    }
                }
            }
            else
            {
                // An upload needs an explicit request or a due long timer, plus a network and
                // saving enabled.
                if ((profileHandler.requested || profileHandler.longTimer.isDue()) && GLLib.isNetworkAvailable() && SaveManager.isSaveEnabled())
                {
                    // Example: with lastSentTime at 100000 and startTime at 120000 the gap is
                    // 20000, under 30000, so nothing is sent this tick.
                    if (GameClock.startTime - profileHandler.lastSentTime < 30000L)
                    {
                        break profileSync;
                    }
                    // Only requested uploads stamp lastSentTime, so the 30000 gap throttles
                    // requested uploads, not ones started by the long timer.
                    if (profileHandler.requested)
                    {
                        profileHandler.lastSentTime = GameClock.startTime;
                    }
                    profileHandler.longTimer.setPaused(true);
                    profileHandler.requested = false;
                    profileHandler.reportStats();
                }
                PlayerProfile.getInstance();
                // On pending result 5, a result of 0 counts as success. The long timer resumes but
                // stays enabled only after a success, and hasRetryFlag is set so the phase 3 feed
                // refresh may run.
                if (PlayerProfile.takePendingResult() == 5)
                {
                    PlayerProfile.getInstance();
                    final boolean reportOk = PlayerProfile.getResult() == 0;
                    profileHandler.longTimer.setPaused(false);
                    profileHandler.longTimer.enabled = reportOk;
                    OnlineManager.crmHandler.hasRetryFlag = true;
                    final JSONObject profile = new JSONObject();
                    // i starts at a nonzero value, so a failed report counts as a failed profile
                    // read in the reward call below.
                    int i = -28;
                    if (reportOk)
                    {
                        i = PlayerProfile.getInstance().getProfile(profile);
                        // When flag bit 0 is set, the feed's long timer timestamp is zeroed and
                        // the bit cleared, so this happens once per setting of the bit.
                        if ((profileHandler.flags & 0x1) != 0x0)
                        {
                            OnlineManager.crmHandler.longTimer.lastTimestamp = 0L;
                            final PlayerReporter playerReporter = profileHandler;
                            playerReporter.flags &= 0xFFFFFFFE;
                        }
                        if (i == 0)
                        {
                            PlayerReporter.handleBanMessage(profile);
                        }
                    }
                    // Rewards are applied as successful only when both the report and the profile
                    // read succeeded; a true return clears the pending mark.
                    if (AdsRewardManager.getInstance().applyInventoryRewards(reportOk && i == 0, profile))
                    {
                        profileHandler.markPending(false);
                    }
                }
            }
        }
        if (OnlineManager.snsManager != null)
        {
            // A pending auto-login is started once, and the flag is cleared.
            if (OnlineManager.snsLoginPending)
            {
                OnlineManager.snsManager.autologin(new LinkStatusHandler(), new EmptyHolder());
                OnlineManager.snsLoginPending = false;
            }
            final SocialNetworkManager snsManager = OnlineManager.snsManager;
            // After linking, cloud sync times are cleared and the game state restarts from the
            // cloud data's request id. Quests are disabled during the restart and re-enabled after
            // it; then every save is marked dirty and a profile upload is queued.
            if (snsManager.janusLinked)
            {
                CloudSaveManager.getInstance().lastSyncTimes[1] = 0L;
                CloudSaveManager.getInstance().lastSyncTimes[0] = 0L;
                QuestManager.getInstance().enabled = false;
                StateManager.getInstance();
                GameState.startState(CloudSaveManager.getInstance().cloudData.requestId, false);
                QuestManager.getInstance().enabled = true;
                SaveManager.markAllDirty();
                OnlineManager.profileHandler.markPending(true);
                snsManager.janusLinked = false;
            }
            else
            {
                // While the manager is not busy, at most one action starts per tick, in priority
                // order: a queued login, a queued authorization, a Facebook friend reload, then a
                // Google one.
                if (!snsManager.busy)
                {
                    if (snsManager.pendingLoginSnsTypes.size() > 0)
                    {
                        final int intValue = snsManager.pendingLoginSnsTypes.poll();
                        GLLib.log("MiraDebug:Online:SNS: Update:Pending SNS to login" + intValue);
                        snsManager.loginToSocialNetwork(intValue, snsManager.callback);
                    }
                    else if (snsManager.autoAuthorizeSnsTypes.size() > 0)
                    {
                        snsManager.currentSns = snsManager.autoAuthorizeSnsTypes.poll();
                        snsManager.authorizeWithNewCreds();
                    }
                    else if (snsManager.shouldRefreshFriends(1))
                    {
                        GLLib.log("MiraDebug:Online:SNS: Update:Reload Friends: Facebook");
                        snsManager.facebookFriendsFetchTime = 0L;
                        snsManager.startDownloadFriendList(1);
                    }
                    else if (snsManager.shouldRefreshFriends(6))
                    {
                        GLLib.log("MiraDebug:Online:SNS: Update:Reload Friends: Google");
                        snsManager.googleFriendsFetchTime = 0L;
                        snsManager.startDownloadFriendList(6);
                    }
                }
                // A Facebook login finishes once the bridge reports failure or a current friend
                // with a non-empty id. The outcome is then passed on, and authorization runs with
                // the new credentials.
                if (snsManager.pendingLogin && snsManager.currentSns == 1)
                {
                    SocialBridge.setType(snsManager.currentSns);
                    if (SocialBridge.hasLoginFailed() || !"".equals(SocialBridge.getCurrentFriend().getId()))
                    {
                        snsManager.pendingLogin = false;
                        snsManager.onSnsLoggedIn(!SocialBridge.hasLoginFailed(), snsManager.currentSns);
                        snsManager.authorizeWithNewCreds();
                    }
                }
                // A loaded friend list is applied once, then the flag is cleared.
                if (snsManager.friendListLoaded)
                {
                    GLLib.log("MiraDebug:Online:SNS: Update:Refresh friend list");
                    snsManager.refreshFriendList();
                    snsManager.friendListLoaded = false;
                }
            }
            // Each Progression login hook fires only while its own logged-in check is false, which
            // keeps it from repeating every tick once that check turns true.
            if (OnlineManager.snsConnected[1] && !Progression.isFacebookLoggedIn())
            {
                Progression.onFacebookLogin();
            }
            if (isGoogleConnected() && !Progression.isGoogleLoggedIn())
            {
                Progression.onGoogleLogin();
            }
        }
        final GiftManager instance = GiftManager.getInstance();
        // Gift messages are fetched only when the retry timer is due and the secure timer is
        // enabled; the retry timer stays paused until GiftResponseListener answers.
        if (instance.retryTimer.isDue() && OnlineManager.secureTimer.enabled)
        {
            instance.retryTimer.setPaused(true);
            final HermesRetrieveMessagesEndpoint ep2 = new HermesRetrieveMessagesEndpoint("secured", false);
            OnlineManager.socialStorage.getMessageService().request(ep2, "", new GiftResponseListener(instance));
        }
        // One gift dialog is active at a time; the next pending gift is taken only when none is
        // active.
        if (instance.activeDialog == null && instance.pendingGifts.size() > 0)
        {
            instance.activeDialog = instance.pendingGifts.remove(0);
            // For code 116, save availability is turned off and the message goes to
            // CloudSaveManager.startSave. The listener is chosen by amount: 0 gets
            // SaveRestoreListener, any other amount gets ConfirmListener.
            if (instance.activeDialog.code == 116)
            {
                CloudSaveManager.getInstance().setSaveAvailable(false);
                IndexCallback cb;
                if (instance.activeDialog.amount == 0)
                {
                    cb = new SaveRestoreListener(instance);
                }
                else
                {
                    cb = new ConfirmListener(instance);
                }
                CloudSaveManager.getInstance().startSave(instance.activeDialog.message, cb);
                StatsReporter.trackErrorEvent("customer_care",0, 0, 0, 0, 252260, 1);
                StatsReporter.sendPlayerStatus(193997);
            }
            else if (instance.activeDialog.code == 115)
            {
                // Code 115 starts quest 68 only if it has not started, then clears the active
                // dialog at once because no popup is shown.
                if (!QuestManager.getInstance().getQuestById(68).started)
                {
                    QuestManager.getInstance().activateQuest(QuestManager.getInstance().getQuestById(68));
                }
                instance.activeDialog = null;
                StatsReporter.trackErrorEvent("customer_care",0, 0, 0, 0, 169868, 1);
                StatsReporter.sendPlayerStatus(193997);
            }
            else
            {
                // Every other code opens the gifting popup with this gift's data.
                HermesGiftingPopup.getInstance().popupData = instance.activeDialog;
                ScreenManager.getInstance().queueLaunch(HermesGiftingPopup.getInstance());
            }
        }
        // Retries avatar loading while allFriendsLoaded is false.
        updateFriendFlags();
        // Each pointcut request is consumed by clearing its flag or field before the call, so a
        // new request made during the call is kept for the next tick. Exit is handled before
        // enter.
        final PointcutsManager instance2 = PointcutsManager.getInstance();
        if (instance2.pendingLaunch)
        {
            instance2.pendingLaunch = false;
            instance2.triggerLaunch();
        }
        if (instance2.pendingResume)
        {
            instance2.pendingResume = false;
            instance2.triggerResume();
        }
        if (instance2.pendingExitSection != null)
        {
            final String pendingExitSection = instance2.pendingExitSection;
            instance2.pendingExitSection = null;
            instance2.changeSection(pendingExitSection);
        }
        if (instance2.pendingEnterSection != null)
        {
            final String pendingEnterSection = instance2.pendingEnterSection;
            instance2.pendingEnterSection = null;
            instance2.enterSection(pendingEnterSection);
        }
        final CrmManager instance3 = CrmManager.getInstance();
        final long currentTimeMillis = GLLib.getTimeMillis();
        // Pending CRM popups are processed only after CrmManager has initialized.
        if (CrmManager.initialized)
        {
            instance3.processPendingPopups();
        }
        // The map is read under its own monitor. Each tick turns at most one entry into a reward
        // panel, and only while no panel is running and no resume has been sent.
        synchronized (instance2.resourceCounts)
        {
            if (instance2.resourceCounts.size() > 0 && !RewardPanel.obtain().running && !instance2.resumeSent)
            {
                // Takes the first key from the key set; its array holds coins at index 0 and gems
                // at index 1.
                final Integer n3 = instance2.resourceCounts.keySet().iterator().next();
                final int[] array = instance2.resourceCounts.get(n3);
                instance2.resourceCounts.remove(n3);
                final int numberOfCoins = array[0];
                final int numberOfGems = array[1];
                final RewardPanel obtain = RewardPanel.obtain();
                obtain.coins = numberOfCoins;
                obtain.gems = numberOfGems;
                ScreenManager.getInstance().queueLaunch(RewardPanel.obtain());
            }
        }
        CloudSaveManager.getInstance().pollState();
        // Example: with 60000 left and ticks of 16, the countdown reaches 0 after 3750 ticks and
        // drops below zero on the next one. That tick uploads the city and restarts the countdown
        // at 600000.
        OnlineManager.refreshCountdown -= deltaTime;
        if (OnlineManager.refreshCountdown < 0)
        {
            uploadHomeCity();
            OnlineManager.refreshCountdown = 600000;
        }
    }

    /**
     * Adding a listener that is already present does nothing.
     */
    public static void addListener(final VisibilityListener l)
    {
        if (!OnlineManager.listeners.contains(l))
        {
            OnlineManager.listeners.add(l);
        }
    }

    public static boolean hasTimestamp(final String key)
    {
        return OnlineManager.timestamps.containsKey(key);
    }

    /**
     * Unboxing throws NullPointerException for a missing key, so callers check hasTimestamp first.
     */
    public static long getTimestamp(final String key)
    {
        return OnlineManager.timestamps.get(key);
    }

    /**
     * Linear search of friendEntries by credential; it returns the first match, or null if none
     * matches.
     */
    static CityEntry findFriend(final String credential)
    {
        for (int i = 0; i < OnlineManager.friendEntries.size(); ++i)
        {
            final CityEntry cityEntry = OnlineManager.friendEntries.get(i);
            if (cityEntry.identity.getCredential().equals(credential))
            {
                return cityEntry;
            }
        }
        return null;
    }

    /**
     * Scales the given position by the canvas scale factors before placing the button for network
     * 6.
     */
    public static void showPlusOneButton(final int x, final int y)
    {
        final float sx = javax.microedition.lcdui.Canvas.getScaleX();
        final float sy = javax.microedition.lcdui.Canvas.getScaleY();
        SocialBridge.setType(6);
        SocialBridge.showPlusOneButton("https://play.google.com/store/apps/details?id=YOUR_APP_ID", 3, 0, (int)(x * sx), (int)(y * sy));
    }

    public static void removeListener(final VisibilityListener listener)
    {
        if (OnlineManager.listeners.contains(listener))
        {
            OnlineManager.listeners.remove(listener);
        }
    }

    /**
     * Creates the shared client only when none exists and hands it to AppContext, HestiaConfig's
     * session and CloudStorage; later calls reuse it. Each call marks auth as started, pauses the
     * secure timer and registers the singleton for ban and update callbacks.
     */
    public static void startSocialStorage()
    {
        if (OnlineManager.socialStorage == null)
        {
            OnlineManager.socialStorage = new ServiceClient();
            OnlineManager.socialStorage.getAuthService().authState.addTokens("social storage auth message config");
            AppContext.setServiceClient(OnlineManager.socialStorage);
            HestiaConfig.getInstance().session = OnlineManager.socialStorage;
            CloudStorage.setAccount(OnlineManager.socialStorage);
        }
        OnlineManager.authStarted = true;
        OnlineManager.secureTimer.setPaused(true);
        AdManager.setDataCenter("mdc");
        UpdateManager.addBanListener((AuthListener)getInstance());
        UpdateManager.addUpdateListener((StateListener)getInstance());
        final ServiceClient client = OnlineManager.socialStorage;
        final RegisterDeviceCallback registerCallback = new RegisterDeviceCallback();
        // Without a token, service discovery for data center "mdc" runs first and ends in
        // RegisterDeviceCallback.
        if (!client.hasToken())
        {
            client.sessionData = new ServiceConfigLoader(client);
            final ServiceConfigLoader sessionData = client.sessionData;
            final EveInitEndpoint request = new EveInitEndpoint("mdc");
            sessionData.getClient().enqueue(request, "tag", new ServiceDiscoveryCallback(sessionData, registerCallback));
        }
        try
        {
            // A failure while requesting the launch asset is printed and does not stop the shop
            // check below.
            final IrisGetAssetEndpoint ep = new IrisGetAssetEndpoint("igp_launch_value.json");
            final ServiceClient worker2 = OnlineManager.socialStorage;
            final String tag = "onlineworker";
            final ForwardDataCallback callback = new ForwardDataCallback();
            worker2.getWorkerService().request(ep, tag, callback);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The shop is turned off when the GAME-SHOP property equals "shop"; otherwise the current
        // setting is kept.
        if ("shop".equals(GLLib.getProperty("GAME-SHOP")))
        {
            OnlineManager.shopEnabled = false;
        }
    }

    public static void setShopEnabled(final boolean enabled)
    {
        OnlineManager.shopEnabled = enabled;
    }

    /**
     * Returns false whatever force is.
     */
    public static boolean canShowPrompt(final boolean force)
    {
        return false;
    }

    /**
     * Cloud conflicts are processed only while the secure timer is enabled, and PandoraService is
     * queried only when the client holds a token.
     */
    public static void pollSocial()
    {
        if (OnlineManager.secureTimer.enabled)
        {
            OnlineManager.snsManager.processCloudConflict();
        }
        if (OnlineManager.socialStorage != null && OnlineManager.socialStorage.hasToken())
        {
            PandoraService.request(OnlineManager.socialStorage, "tag", null);
        }
    }

    public static void onResume() {}

    /**
     * Merges the friends of profiles[type] into friendEntries by credential: a match gets its
     * identity replaced, and any other friend gets a new entry. It then requests their profiles. A
     * null user or a null friend list stops early with a log.
     */
    public static void onFriendsLoaded(final int type)
    {
        final SocialId user = OnlineManager.snsManager.profiles[type];
        if (user == null)
        {
            GLLib.log("MiraDebug:SNS:On FriendsLoadingComplete:" + type + "; user = null");
            return;
        }
        if (user.children == null)
        {
            GLLib.log("MiraDebug:SNS:On FriendsLoadingComplete:" + type + "; friends = null");
            return;
        }
        GLLib.log("MiraDebug:SNS:On FriendsLoadingComplete:" + type + "; friends = " + user.children.size());
        for (int i = 0; i < user.children.size(); ++i)
        {
            final SocialId friend = user.children.get(i);
            GLLib.log("MiraDebug:SNS:On FriendsLoadingComplete:" + type + "; friend = " + friend.name);
            CityEntry cityEntry = findFriend(friend.getCredential());
            if (cityEntry == null)
            {
                GLLib.log("MiraDebug:SNS:On FriendsLoadingComplete: Add");
                cityEntry = new CityEntry();
                OnlineManager.friendEntries.add(cityEntry);
            }
            cityEntry.identity = friend;
        }
        loadFriendProfiles();
    }

    /**
     * Logs out of the network, clears its flag and resets listeners, then removes that provider's
     * friends. Iterating backwards keeps the indices valid as entries are removed.
     */
    public static void onSnsDisconnected(final int type)
    {
        OnlineManager.snsManager.logout(type);
        OnlineManager.snsConnected[type] = false;
        notifyListenersReset();
        for (int i = OnlineManager.friendEntries.size() - 1; i >= 0; --i)
        {
            if (OnlineManager.friendEntries.get(i).identity.provider == type)
            {
                OnlineManager.friendEntries.remove(i);
            }
        }
    }

    /**
     * Entries with no identity are marked profileMissing along with the given provider's entries.
     */
    public static void markFriendsStale(final int provider)
    {
        InputManager.inMenu = true;
        for (int size = OnlineManager.friendEntries.size(), i = 0; i < size; ++i)
        {
            final CityEntry cityEntry = OnlineManager.friendEntries.get(i);
            if (cityEntry.identity == null || cityEntry.identity.provider == provider)
            {
                cityEntry.profileMissing = true;
            }
        }
        notifyListenersChanged();
    }

    /**
     * Returns "" when Facebook is not connected.
     */
    public static String getFacebookUserId()
    {
        return (OnlineManager.snsConnected[1]) ? OnlineManager.snsManager.profiles[1].userId : "";
    }

    /**
     * Computed from birthdate, read as "yyyy-MM-dd HH:mm:ss" in UTC, and cached until age is set
     * back to -1. The years subtract, minus one if the birth month, or the birth day within the
     * same month, is later than today's. Example: thirty years apart with a birth month after the
     * current month gives 29. Negative results and parse errors give 0. With no birthdate it
     * returns the cached value, which is -1 after readState.
     */
    public static int getAge()
    {
        if (OnlineManager.age < 0 && OnlineManager.birthdate != null)
        {
            try
            {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(GameClock.getCurrentTime());
                final Calendar instance2 = Calendar.getInstance();
                instance2.setTime(simpleDateFormat.parse(OnlineManager.birthdate));
                instance2.get(1);
                OnlineManager.age = instance.get(1) - instance2.get(1);
                if (instance.get(2) < instance2.get(2))
                {
                    --OnlineManager.age;
                }
                else if (instance.get(2) == instance2.get(2) && instance.get(5) < instance2.get(5))
                {
                    --OnlineManager.age;
                }
                if (OnlineManager.age < 0)
                {
                    OnlineManager.age = 0;
                }
            }
            catch (ParseException pe)
            {
                OnlineManager.age = 0;
            }
        }
        return OnlineManager.age;
    }

    /**
     * True stores the current adjusted time under the key; false removes the key.
     */
    public static void setTimestamp(final String key, final boolean val)
    {
        if (val)
        {
            OnlineManager.timestamps.put(key, GameClock.getAdjustedTime());
        }
        else
        {
            OnlineManager.timestamps.remove(key);
        }
    }

    /**
     * Birthdate and gender are written only when a birthdate exists; the shop flag and the six
     * notification settings are always written.
     */
    public static void writeState(final RecordStore store)
    {
        if (hasBirthdate())
        {
            store.put(20105, new Variant(OnlineManager.birthdate));
            store.put(20106, new Variant(OnlineManager.isMale));
        }
        store.put(20107, new Variant(OnlineManager.shopEnabled));
        store.put(20108, new Variant(NotificationManager.isMuted()));
        store.put(20109, new Variant(NotificationManager.isOnlineEnabled()));
        store.put(20110, new Variant(NotificationManager.isDailyEnabled()));
        store.put(20111, new Variant(NotificationManager.isMiniGameEnabled()));
        store.put(20112, new Variant(NotificationManager.isBuildingEnabled()));
        store.put(20113, new Variant(NotificationManager.isResourceEnabled()));
    }

    /**
     * Missing keys read as a null birthdate and false flags, so a store without key 20107 leaves
     * the shop disabled. Age is set to -1 so getAge recomputes it.
     */
    public static void readState(final RecordStore store)
    {
        OnlineManager.birthdate = store.get(20105).getString(null);
        OnlineManager.age = -1;
        OnlineManager.isMale = store.get(20106).getBoolean(false);
        OnlineManager.shopEnabled = store.get(20107).getBoolean(false);
        NotificationManager.setMuted(store.get(20108).getBoolean(false));
        NotificationManager.setOnlineEnabled(store.get(20109).getBoolean(false));
        NotificationManager.setAllCategories(store.get(20110).getBoolean(false), store.get(20111).getBoolean(false), store.get(20112).getBoolean(false), store.get(20113).getBoolean(false));
    }

    /**
     * The count goes at 32186, each key at 32187 + n and each time at 31186 + n, with n counting
     * down from size - 1 to 0. Example: with 3 entries, the first one iterated lands in slot 2.
     */
    public static void writeTimestamps(final RecordStore store)
    {
        CityEntry.saveState(store);
        final int size = OnlineManager.timestamps.size();
        store.put(32186, new Variant(size));
        int n = size;
        for (final Object o : OnlineManager.timestamps.entrySet())
        {
            --n;
            final Map.Entry<String, Long> next = (Map.Entry<String, Long>)o;
            store.put(n + 32187, new Variant(next.getKey()));
            store.put(n + 31186, new Variant((long)next.getValue()));
        }
    }

    /**
     * Reads the slots written by writeTimestamps and keeps only times later than the cutoff from
     * GameClock.addDays with -1; older entries are dropped. Missing slots read as an empty key and
     * a time of 0.
     */
    public static void readTimestamps(final RecordStore store)
    {
        CityEntry.loadState(store);
        final int count = store.get(32186).getInt(0);
        final long minTime = GameClock.addDays(GameClock.getAdjustedTime(), -1);
        for (int j = 0; j < count; ++j)
        {
            final long long1 = store.get(j + 31186).getLong(0L);
            if (long1 > minTime)
            {
                OnlineManager.timestamps.put(store.get(j + 32187).getString(""), long1);
            }
        }
    }

    /**
     * Signs out of network 6 only while its plus-one button is visible.
     */
    public static void signOutSocial()
    {
        SocialBridge.setType(6);
        if (SocialBridge.isPlusOneVisible())
        {
            SocialBridge.signOut();
        }
    }

    public static OnlineManager getInstance()
    {
        if (OnlineManager.instance == null)
        {
            OnlineManager.instance = new OnlineManager();
        }
        return OnlineManager.instance;
    }

    /**
     * The count starts at 1, so an empty list gives 1; each friend with a profile and no collected
     * gift adds one.
     */
    public static int countOnlineFriends()
    {
        int n = 1;
        final ArrayList<CityEntry> friendList = getFriendList();
        for (int size = friendList.size(), i = 0; i < size; ++i)
        {
            final CityEntry cityEntry = friendList.get(i);
            if (!cityEntry.profileMissing && !cityEntry.isGiftCollected())
            {
                ++n;
            }
        }
        return n;
    }

    /**
     * Requires a client whose session holds an access token. Otherwise it shows one dialog when
     * the network is up and a different text when it is not. The credential sent is the client
     * tag, plus ";" and the Facebook credential when Facebook is connected.
     */
    public static void openCustomerCareUrl()
    {
        if (OnlineManager.socialStorage != null && OnlineManager.socialStorage.sessionData.config.accessToken != null)
        {
            String string = OnlineManager.socialStorage.clientTag.toString();
            if (OnlineManager.snsConnected[1])
            {
                string = string + ";" + OnlineManager.snsManager.profiles[1].getCredential();
            }
            GLLib.log("=====================================");
            GLLib.log("Credential======: " + string);
            GLLib.log("=====================================");
            String hn = GLLib.getLanguageCode(TextManager.getLanguage());
            // Two language codes are sent as others: PL as EN, and ES_LATAM as ES.
            if (hn.equals("PL"))
            {
                hn = "EN";
            }
            if (hn.equals("ES_LATAM"))
            {
                hn = "ES";
            }
            // Gender is sent only when getAge returns more than 0.
            if (getAge() > 0)
            {
                AppContext.setGender(OnlineManager.isMale ? "male" : "female");
            }
            String id = "";
            if (isGoogleConnected())
            {
                id = getGoogleUser().getCredential();
            }
            // Device info is appended base64-encoded as extra_15, and the access token is handed
            // to TrackingSdk before the URL opens.
            final String url = GLLib.buildCustomerCareUrl(OnlineManager.snsConnected[1], string, OnlineManager.banned, 0, 0, hn, getAge(), isGoogleConnected(), id) + "&extra_15=" + GLLib.encodeBase64(GLLib.getDeviceInfo().getBytes());
            TrackingSdk.setFedAccessToken(OnlineManager.socialStorage.sessionData.config.accessToken);
            GLLib.log("MiraDebug:Online:CCUrl = " + url);
            GLLib.openUrl(url);
            GeomUtil.logMessage("languageAsString CC: " + hn);
            GeomUtil.logMessage("URL CC: " + url);
            return;
        }
        if (GLLib.isNetworkAvailable())
        {
            ItemDialog.withItemId(12397).onBack();
            return;
        }
        ItemDialog.withText(TextManager.getText(16739)).onBack();
    }

    /** No session with the game services yet, so nothing is reported to them. */
    public static boolean isOfflineMode()
    {
        return OnlineManager.socialStorage == null || !OnlineManager.socialStorage.hasToken();
    }

    public static void showConnectPrompt()
    {
        ScreenManager.getInstance().queueLaunch(ConnectScreen.getInstance());
    }

    /** The Facebook and Google connection page. */
    public static void showSocialMenu()
    {
        ScreenManager.getInstance().queueLaunch(ResultPopup.getInstance());
    }

    public static boolean isOnline()
    {
        return GLLib.isNetworkAvailable();
    }

    public static ServiceClient getSocialStorage()
    {
        return OnlineManager.socialStorage;
    }

    /**
     * The flag ends true only when every friend with a profile has an avatar; otherwise the next
     * tick tries again. Listeners are told once in any tick that loaded at least one avatar.
     */
    private static void updateFriendFlags()
    {
        if (OnlineManager.allFriendsLoaded)
        {
            return;
        }
        final int size = OnlineManager.friendEntries.size();
        boolean b = false;
        boolean allFriendsLoaded = true;
        for (int i = 0; i < size; ++i)
        {
            final CityEntry cityEntry = OnlineManager.friendEntries.get(i);
            if (!cityEntry.profileMissing && !cityEntry.hasAvatar)
            {
                cityEntry.loadAvatar(true);
                if (cityEntry.hasAvatar)
                {
                    b = true;
                }
                else if (allFriendsLoaded)
                {
                    allFriendsLoaded = false;
                }
            }
        }
        if (b)
        {
            notifyListenersChanged();
        }
        OnlineManager.allFriendsLoaded = allFriendsLoaded;
    }

    /**
     * Sets both refresh requests when either network is connected; nothing happens if neither is.
     */
    public static void reloadFriends()
    {
        if (OnlineManager.snsConnected[1] || isGoogleConnected())
        {
            final SocialNetworkManager snsManager = OnlineManager.snsManager;
            GLLib.log("MiraDebug:Online:SNS: ReloadFriends");
            snsManager.facebookRefreshRequested = true;
            snsManager.googleRefreshRequested = true;
        }
    }

    /**
     * With the debug overlay on, every call replaces the shared list with 15 generated entries,
     * each with provider 0 and ids "0" to "14".
     */
    public static ArrayList<CityEntry> getFriendList()
    {
        if (GameConfig.debugOverlay)
        {
            final ArrayList<CityEntry> list = new ArrayList<CityEntry>();
            for (int i = 0; i < 15; ++i)
            {
                final CityEntry e = new CityEntry();
                final SocialId user = new SocialId();
                user.name = TextManager.getText(6150) + " " + i;
                Progression.getLevel();
                user.userId = String.valueOf(i);
                user.provider = 0;
                e.identity = user;
                list.add(e);
            }
            OnlineManager.friendEntries = list;
        }
        return OnlineManager.friendEntries;
    }

    /**
     * Acts only with a network: it clears the warning flag, backs out the idle screen and starts a
     * login to network 6 with a new LinkStatusHandler.
     */
    public static void disconnectGoogle()
    {
        if (GLLib.isNetworkAvailable())
        {
            ShopHud.htcWarningShown = false;
            IdleTimeoutScreen.getInstance().onBack();
            OnlineManager.snsManager.loginToSocialNetwork(6, new LinkStatusHandler());
        }
    }

    /**
     * Acts only with a network: it sets the pending user id, backs out the idle screen and starts
     * a login to network 1 with a new LinkStatusHandler.
     */
    public static void disconnectFacebook()
    {
        if (GLLib.isNetworkAvailable())
        {
            StatsReporter.setPendingUserId(52009);
            IdleTimeoutScreen.getInstance().onBack();
            OnlineManager.snsManager.loginToSocialNetwork(1, new LinkStatusHandler());
        }
    }

    /**
     * Reports the logout, then drops Facebook friends and connection state through
     * onSnsDisconnected.
     */
    public static void onFacebookLoggedOut()
    {
        StatsReporter.setPendingUserId(52009);
        StatsReporter.sendUserReport(317968);
        onSnsDisconnected(1);
    }

    /**
     * Calls onShow on each listener.
     */
    public static void onPause()
    {
        for (int size = OnlineManager.listeners.size(), i = 0; i < size; ++i)
        {
            OnlineManager.listeners.get(i).onShow();
        }
    }

    /**
     * True only for a non-null, non-empty link set by loadDownloadLink.
     */
    public static boolean hasDownloadLink()
    {
        return OnlineManager.downloadLink != null && !OnlineManager.downloadLink.equals("");
    }

    public static String getDownloadLink()
    {
        return OnlineManager.downloadLink;
    }

    /**
     * Sends one batch request naming every friend's credential, joined by commas, and asks for
     * level, credential and population; BatchProfilesCallback handles the reply. With an empty
     * list it only notifies listeners.
     */
    private static void loadFriendProfiles()
    {
        if (OnlineManager.friendEntries.size() == 0)
        {
            notifyListenersChanged();
            return;
        }
        final GetBatchProfilesRequest req = new GetBatchProfilesRequest();
        String s = "";
        for (int i = 0; i < OnlineManager.friendEntries.size(); ++i)
        {
            final CityEntry cityEntry = OnlineManager.friendEntries.get(i);
            if (cityEntry != null)
            {
                if (cityEntry.identity != null)
                {
                    if (!s.isEmpty())
                    {
                        s += ",";
                    }
                    s += cityEntry.identity.getCredential();
                }
            }
        }
        // When no entry has an identity, every entry is marked profileMissing instead of being
        // queried.
        if (s.equals(""))
        {
            for (int j = 0; j < OnlineManager.friendEntries.size(); ++j)
            {
                OnlineManager.friendEntries.get(j).profileMissing = true;
            }
            notifyListenersChanged();
            return;
        }
        // The whole comma-joined string goes in as a single credentials item.
        req.credentials.add(s);
        req.includeFields.add("level,credential,inventory.population");
        GLLib.log("MiraDebug:Get Batch Profiles:" + req.getQuery(OnlineManager.socialStorage));
        OnlineManager.socialStorage.getStorageService().request(req, "batchProfiles", new BatchProfilesCallback());
    }

    /**
     * Initializes the social bridge only when a manager exists and is not busy.
     */
    public static void autoLoginOnFirstLaunch()
    {
        if (OnlineManager.snsManager != null)
        {
            GLLib.log("MiraDebug:Online:SNS:AutoLoginOnFirstLaunch");
            if (!OnlineManager.snsManager.busy)
            {
                SocialBridge.initialize();
            }
        }
    }

    /** False makes update load the avatars of friends that have none yet. */
    static void setFriendsLoading(final boolean loaded)
    {
        OnlineManager.allFriendsLoaded = loaded;
    }

    public static boolean[] getSnsConnectionFlags()
    {
        return OnlineManager.snsConnected;
    }

    public static void onGoogleDisconnected()
    {
        onSnsDisconnected(6);
    }

    /**
     * Needs both the stored flag and a ready bridge for network 6; the call also switches the
     * bridge's type.
     */
    public static boolean isGoogleConnected()
    {
        SocialBridge.setType(6);
        return OnlineManager.snsConnected[6] && SocialBridge.isReady();
    }

    public static boolean isFacebookConnected()
    {
        return OnlineManager.snsConnected[1];
    }

    /**
     * Posts the message only when the bridge for network 1 is ready.
     */
    public static void promptFacebookLogin()
    {
        SocialBridge.setType(1);
        if (SocialBridge.isReady())
        {
            SocialBridge.postMessage(TextManager.getText(16717), TextManager.getText(16717));
        }
    }

    public static SocialId getFacebookUser()
    {
        return OnlineManager.snsManager.profiles[1];
    }

    public static SocialId getGoogleUser()
    {
        return OnlineManager.snsManager.profiles[6];
    }

    public static SocialNetworkManager getSnsManager()
    {
        return OnlineManager.snsManager;
    }

    public static FeedManager getCrmHandler()
    {
        return OnlineManager.crmHandler;
    }

    public static PlayerReporter getProfileHandler()
    {
        return OnlineManager.profileHandler;
    }

    public static boolean isBanned()
    {
        return OnlineManager.banned;
    }

    public static boolean hasMandatoryUpdate()
    {
        return OnlineManager.mandatoryUpdate;
    }

    public static boolean hasOptionalUpdate()
    {
        return OnlineManager.optionalUpdate;
    }

    /**
     * True when the shared download URL is non-null and not blank.
     */
    public static boolean hasDownloadUrl()
    {
        final boolean b;
        if (SocialShare.getDownloadUrl() != null && SocialShare.getDownloadUrl().trim().length() != 0)
        {
            new StringBuilder("loadDownloadLink....").append(SocialShare.getDownloadUrl());
            b = true;
        }
        else
        {
            b = false;
        }
        return b;
    }

    /**
     * A current language of -1 falls back to language 0.
     */
    public static void loadDownloadLink()
    {
        final int currentLang = TextManager.getCurrentLang();
        OnlineManager.downloadLink = AppContext.getDownloadLink(GeomUtil.languageCodeFor((currentLang == -1) ? 0 : currentLang));
    }

    public static boolean isUpdateWifiOnly()
    {
        return OnlineManager.updateWifiOnly;
    }

    /**
     * Looks up banInfo by the lowercased language code, except that for language 20 "sp", then
     * "es", takes precedence. It returns "" when there is no banInfo or on a JSON error, and null
     * when no key matches.
     */
    public static String getBanReason()
    {
        int currentLang = TextManager.getCurrentLang();
        if (currentLang < 0)
        {
            currentLang = 0;
        }
        String string;
        if (OnlineManager.banInfo == null)
        {
            string = "";
        }
        else
        {
            string = null;
            try
            {
                if (OnlineManager.banInfo.has(GeomUtil.getLanguageCode(currentLang).toLowerCase()))
                {
                    string = OnlineManager.banInfo.getString(GeomUtil.getLanguageCode(currentLang).toLowerCase());
                }
                if (currentLang == 20)
                {
                    if (OnlineManager.banInfo.has("sp"))
                    {
                        string = OnlineManager.banInfo.getString("sp");
                    }
                    else if (OnlineManager.banInfo.has("es"))
                    {
                        string = OnlineManager.banInfo.getString("es");
                    }
                }
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                string = "";
            }
        }
        return string;
    }

    /**
     * Collects the character, building 55, the 44 cached tile categories at keys 28163 to 28206,
     * gems and cities into a RecordStore, then uploads it base64-encoded as a publicly writable
     * "playerCurrentCity". A failure while collecting is printed, and whatever was stored so far
     * is still uploaded.
     */
    private static void uploadHomeCity()
    {
        final RecordStore recordStore = new RecordStore();
        try
        {
            final GameWorld homeCity = CityManager.getInstance().homeCity;
            recordStore.put(7038, new Variant(homeCity.playerCharacter.saveToTags()));
            recordStore.put(7039, new Variant(homeCity.findBuildingById(55).saveToTags()));
            for (int i = 0; i < 44; ++i)
            {
                final Category category = TileManager.getCachedTiles().get(i);
                recordStore.put(i + 28163, new Variant(category.serialize(true)));
            }
            homeCity.getTerrain().saveGems(recordStore);
            homeCity.saveCities(recordStore);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        recordStore.save(new DataOutputStream(byteArrayOutputStream));
        final String cityData = GLLib.encodeBase64(byteArrayOutputStream.toByteArray());
        final PutDataRequest putDataRequest = new PutDataRequest("playerCurrentCity", cityData);
        putDataRequest.userId = null;
        GLLib.log("MiraDebug:Upload Home City ");
        putDataRequest.visibility = "public_write";
        OnlineManager.socialStorage.getStorageService().request(putDataRequest, "upload_city", new PutDataLogCallback());
    }

    public static ClientTag getCredential()
    {
        return OnlineManager.socialStorage.clientTag;
    }

    public static String getBirthdate()
    {
        return OnlineManager.birthdate;
    }

    public static boolean isMale()
    {
        return OnlineManager.isMale;
    }

    /**
     * Pushes age and gender only when a birthdate exists; the age comes from getAge.
     */
    public static void syncProfileToPlatform()
    {
        if (hasBirthdate())
        {
            AppContext.setUserAge("" + getAge());
            AppContext.setUserGender(isMale() ? "male" : "female");
        }
    }

    public static boolean isShopEnabled()
    {
        return OnlineManager.shopEnabled;
    }

    public static boolean hasBirthdate()
    {
        return OnlineManager.birthdate != null && !OnlineManager.birthdate.isEmpty();
    }

    /**
     * Logs each listener, then calls its onHide.
     */
    static void notifyListenersChanged()
    {
        for (int size = OnlineManager.listeners.size(), i = 0; i < size; ++i)
        {
            GLLib.log("MiraDebug:NotifyListeners:" + String.valueOf(OnlineManager.listeners.get(i)));
            OnlineManager.listeners.get(i).onHide();
        }
    }

    /**
     * Calls onEnable on each listener.
     */
    public static void notifyListenersReset()
    {
        for (int size = OnlineManager.listeners.size(), i = 0; i < size; ++i)
        {
            OnlineManager.listeners.get(i).onEnable();
        }
    }

    /**
     * Marks a mandatory update and loads the download link. Unless the connect screen was shown,
     * it also tracks the event and enters demo mode.
     */
    @Override
    public final void onMandatoryUpdate(final boolean b)
    {
        OnlineManager.mandatoryUpdate = true;
        OnlineManager.updateWifiOnly = b;
        loadDownloadLink();
        if (!ConnectScreen.shown)
        {
            StatsReporter.trackSectionEvent(238556, 274648);
            ScreenManager.setDemoMode(true);
        }
    }

    /**
     * Uses the URL-UPDATE property as the share update URL. Demo mode is turned off when there is
     * no download URL or the connect screen was shown; otherwise the event is tracked and demo
     * mode is turned on.
     */
    @Override
    public final void onOptionalUpdate(final boolean b)
    {
        OnlineManager.optionalUpdate = true;
        OnlineManager.updateWifiOnly = b;
        SocialShare.setUpdateUrl(GLLib.properties.getValue("URL-UPDATE"));
        loadDownloadLink();
        if (!hasDownloadUrl() || ConnectScreen.shown)
        {
            ScreenManager.setDemoMode(false);
            return;
        }
        StatsReporter.trackSectionEvent(238556, 274647);
        ScreenManager.setDemoMode(true);
    }

    /**
     * A ban sets banned, which update acts on in a later tick, and banReason stays null when no
     * banInfo comes with it. A false result only sends a checkpoint.
     */
    @Override
    public final void onBanResult(final boolean b, final JSONObject banInfo)
    {
        if (b)
        {
            OnlineManager.banned = true;
            OnlineManager.banReason = null;
            if (banInfo != null)
            {
                OnlineManager.banInfo = banInfo;
                OnlineManager.banReason = getBanReason();
                GeomUtil.logMessage("s_banReason: " + OnlineManager.banReason);
            }
            return;
        }
        StatsReporter.sendCheckpoint(121025);
    }

    /**
     * Clears the ban and re-enables update.
     */
    @Override
    public final void onBanCleared()
    {
        OnlineManager.enabled = true;
        OnlineManager.banned = false;
    }

    /** False stops the online services: update does nothing until they are enabled again. */
    public final void setEnabled(final boolean b)
    {
        OnlineManager.enabled = b;
    }
}
