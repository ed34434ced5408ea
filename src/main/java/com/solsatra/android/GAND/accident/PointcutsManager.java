/*
 * Builds JSON payloads for named CRM events (enter and exit section, launch and resume, offline
 * purchase, missing resource, closed popup) and hands them to CrmManager.dispatchEvent through
 * trigger; a nonzero result or a JSONException is only logged. canTrigger gates every send on the
 * enabled flag and on the state of the CRM handler from OnlineManager. While that gate is closed,
 * section, launch and resume calls record the request in the pending fields instead of sending,
 * and the other events are dropped. The static helpers pass save and load requests to CrmManager
 * once it reports itself initialized, and addResource tallies cash and diamonds per session.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.sns.FeedManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.crm.CrmManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointcutsManager {
    private static PointcutsManager instance = null;
    private boolean launchSent = false;
    public static long launchTime = 0;
    public boolean enabled = false;
    public String currentSection = "";
    String pendingExitSection = null;
    String pendingEnterSection = null;
    boolean pendingLaunch = false;
    boolean pendingResume = false;
    public boolean resumeSent = false;
    /**
     * Keyed by GLLib.sessionId. Each value is {cash, diamonds}, summed by addResource, and all
     * access is synchronized on the map itself.
     */
    final HashMap<Integer, int[]> resourceCounts = new HashMap<>();

    /**
     * Returns the dispatcher's code; every caller treats 0 as success and logs any other value.
     */
    static int trigger(String event, JSONObject json) {
        return CrmManager.getInstance().dispatchEvent(event, json, 0L);
    }

    /**
     * Does nothing until CrmManager is initialized; after that it requests popup downloads for the
     * seen keys and loads the saved state.
     */
    public static void sendPending() {
        CrmManager crmManager = CrmManager.getInstance();
        if (CrmManager.isInitialized()) {
            crmManager.requestPopupDownloads(crmManager.seenKeys);
            crmManager.loadState();
        }
    }

    /**
     * Same as suspend: saves CRM state only when CrmManager is initialized, and otherwise does
     * nothing.
     */
    public static void pause() {
        CrmManager crmManager = CrmManager.getInstance();
        if (CrmManager.isInitialized()) {
            crmManager.saveState();
        }
    }

    /**
     * Returns true for every key.
     */
    public static boolean handleKeyCode(int key) {
        if (key == 20 || key == 22 || key == 21) {
            AdsRewardManager.getInstance();
            AdsRewardManager.isSupported();
        }
        return true;
    }

    public static PointcutsManager getInstance() {
        if (instance == null) {
            instance = new PointcutsManager();
        }
        return instance;
    }

    public static void suspend() {
        CrmManager crmManager = CrmManager.getInstance();
        if (CrmManager.isInitialized()) {
            crmManager.saveState();
        }
    }

    /**
     * Resets currentSection to the empty string, which changeSection compares the next name
     * against.
     */
    private void clearSection() {
        if (AdsRewardManager.getInstance().pendingRewardAd) {
            AdsRewardManager.getInstance();
        }
        this.currentSection = "";
    }

    /**
     * Unlike changeSection, this leaves currentSection untouched. While sending is blocked, only
     * the latest name is kept; while pointcuts are suspended, the call is dropped. Example: "shop"
     * sends enter_section with section "shop" and user_data "enter_section_shop".
     */
    public final void enterSection(String name) {
        if (!GLLib.pointcutsSuspended) {
            if (canTrigger()) {
                try {
                    String place = "enter_section_" + name;
                    JSONObject json = new JSONObject();
                    json.put("section", name);
                    json.put("user_data", place);
                    int result = trigger("enter_section", json);
                    if (result != 0) {
                        GLLib.logError("[PointcutsMgr] `TriggerEnterSectionPointcut`: sectionName = '" + name + "'" + ". Can't trigger pointcut, error: " + result);
                    }
                } catch (JSONException e) {
                    GLLib.logError("[PointcutsMgr] `TriggerEnterSectionPointcut`: could not create json object for '" + name + "'");
                }
            } else {
                this.pendingEnterSection = name;
            }
        }
    }

    /**
     * Sends the same enter_section event as enterSection, but first records name as currentSection
     * when it differs from the current one. name must not be null, because equals is called on it.
     */
    public final void changeSection(String name) {
        if (!GLLib.pointcutsSuspended) {
            if (canTrigger()) {
                if (!name.equals(this.currentSection)) {
                    clearSection();
                    this.currentSection = name;
                }
                try {
                    String place = "enter_section_" + name;
                    JSONObject json = new JSONObject();
                    json.put("section", name);
                    json.put("user_data", place);
                    int result = trigger("enter_section", json);
                    if (result != 0) {
                        GLLib.logError("[PointcutsMgr] `TriggerEnterSectionPointcut`: sectionName = '" + name + "'" + ". Can't trigger pointcut, error: " + result);
                    }
                } catch (JSONException e) {
                    GLLib.logError("[PointcutsMgr] `TriggerEnterSectionPointcut`: could not create json object for '" + name + "'");
                }
            } else {
                this.pendingExitSection = name;
            }
        }
    }

    /**
     * currentSection is cleared before dispatch, so it is empty afterwards even if the event
     * fails.
     */
    public final void exitSection(String name) {
        if (!GLLib.pointcutsSuspended) {
            if (canTrigger()) {
                clearSection();
                try {
                    String place = "exit_section_" + name;
                    JSONObject json = new JSONObject();
                    json.put("section", name);
                    json.put("user_data", place);
                    int result = trigger("exit_section", json);
                    if (result != 0) {
                        GLLib.logError("[PointcutsMgr] `TriggerExitSectionPointcut`: sectionName = '" + name + "'" + ". Can't trigger pointcut, error: " + result);
                    }
                } catch (JSONException e) {
                    GLLib.logError("[PointcutsMgr] `TriggerExitSectionPointcut`: could not create json object for '" + name + "'");
                }
            } else {
                this.pendingExitSection = name;
            }
        }
    }

    /**
     * Has no pending fallback: when canTrigger is false, the purchase is not reported. It also
     * does not check GLLib.pointcutsSuspended.
     */
    public final void purchaseOffline(String item) {
        if (canTrigger()) {
            try {
                JSONObject json = new JSONObject();
                json.put("item", item);
                json.put("store", "offline");
                int result = trigger("purchase", json);
                if (result != 0) {
                    GLLib.logError("[PointcutsMgr] `TriggerOfflineItemPurchasePointcut`: itemId = '" + item + "'" + ". Can't trigger pointcut, error: " + result);
                }
            } catch (JSONException e) {
                GLLib.logError("[PointcutsMgr] `TriggerOfflineItemPurchasePointcut`: could not create json object for '" + item + "'");
            }
        }
    }

    /**
     * Sends only the item id and, like purchaseOffline, drops the event when sending is not
     * allowed.
     */
    public final void notEnoughResources(String resource) {
        if (canTrigger()) {
            try {
                JSONObject json = new JSONObject();
                json.put("item", resource);
                int result = trigger("not_enough_resources", json);
                if (result != 0) {
                    GLLib.logError("[PointcutsMgr] `TriggerNotEnoughResourcePointcut`: itemId = '" + resource + "'" + ". Can't trigger pointcut, error: " + result);
                }
            } catch (JSONException e) {
                GLLib.logError("[PointcutsMgr] `TriggerNotEnoughResourcePointcut`: could not create json object for '" + resource + "'");
            }
        }
    }

    public final void closeCrmPopup(String pid) {
        if (canTrigger()) {
            try {
                JSONObject json = new JSONObject();
                json.put("popup_id", pid);
                int result = trigger("close_popup", json);
                if (result != 0) {
                    GLLib.logError("[PointcutsMgr] `TriggerCloseCRMPopupPointcut`: popupId = '" + pid + "'" + ". Can't trigger pointcut, error: " + result);
                }
            } catch (JSONException e) {
                GLLib.logError("[PointcutsMgr] `TriggerCloseCRMPopupPointcut`: could not create json object for '" + pid + "'");
            }
        }
    }

    /**
     * getString and getInt throw JSONException when item or quantity is missing or has the wrong
     * type, before the map is touched. Items other than cash and diamonds add zero but still
     * create the session's entry. Example: two calls with cash and quantity 50 in session 3 leave
     * {100, 0} under key 3.
     */
    public void addResource(JSONObject json) throws JSONException {
        String resource = json.getString("item");
        int value = json.getInt("quantity");
        int cash = 0;
        int diamonds = 0;
        if ("cash".equals(resource)) {
            cash = 0 + value;
        } else if ("diamonds".equals(resource)) {
            diamonds = 0 + value;
        }
        synchronized (this.resourceCounts) {
            int key = GLLib.sessionId;
            if (this.resourceCounts.containsKey(Integer.valueOf(key))) {
                int[] counts = this.resourceCounts.get(Integer.valueOf(key));
                counts[0] = counts[0] + cash;
                counts[1] = counts[1] + diamonds;
            } else {
                this.resourceCounts.put(Integer.valueOf(key), new int[]{cash, diamonds});
            }
        }
    }

    /**
     * Sends launch at most once per manager: launchSent and launchTime are set only on result 0,
     * so a failed send is retried on the next call. A blocked call only sets pendingLaunch.
     */
    public final void triggerLaunch() {
        if (canTrigger()) {
            if (!launchSent) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("first_time", false);
                    json.put("resumed", false);
                    json.put("user_data", "launch_pointcut");
                    int result = trigger("launch", json);
                    if (result != 0) {
                        GLLib.logError("[PointcutsMgr] `TriggerLaunchPointcut`. Can't trigger pointcut, error: " + result);
                    } else {
                        launchTime = 1;
                        launchSent = true;
                    }
                } catch (JSONException e) {
                    GLLib.logError("[PointcutsMgr] `TriggerLaunchPointcut`: could not create json object");
                }
            }
        } else {
            this.pendingLaunch = true;
        }
    }

    /**
     * Unlike triggerLaunch, there is no once-only guard: each allowed call sends a launch event
     * with resumed set to true.
     */
    public final void triggerResume() {
        if (canTrigger()) {
            try {
                JSONObject json = new JSONObject();
                json.put("first_time", false);
                json.put("resumed", true);
                json.put("user_data", "resume_pointcut");
                int result = trigger("launch", json);
                if (result != 0) {
                    GLLib.logError("[PointcutsMgr] `TriggerResumePointcut`. Can't trigger pointcut, error: " + result);
                }
            } catch (JSONException e) {
                GLLib.logError("[PointcutsMgr] `TriggerResumePointcut`: could not create json object");
            }
        } else {
            this.pendingResume = true;
        }
    }

    /**
     * True only when enabled is set, the CRM handler's phase is neither 0 nor 2, and that handler
     * has not expired.
     */
    boolean canTrigger() {
        if (this.enabled) {
            FeedManager feed = OnlineManager.getCrmHandler();
            if ((feed.phase != 0 && feed.phase != 2) && !OnlineManager.getCrmHandler().isExpired()) {
                return true;
            }
        }
        return false;
    }
}
