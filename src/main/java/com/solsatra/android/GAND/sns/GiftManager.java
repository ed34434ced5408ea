/*
 * Applies gifts and customer care actions that arrive as JSON messages. handleGiftPayload maps
 * each gift name to a numeric code and passes it to applyGift. applyGift changes resources or
 * progression, appends the gift to pendingGifts and reports it to StatsReporter. Code 121 instead
 * wipes storage and requests message deletion, and it is neither queued nor tracked.
 * closeGiftSession ends a session, optionally returning to the home city and starting the LBC_CC
 * state. A single shared instance is created lazily by getInstance.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.CloudSaveManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.screen.RestartScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.endpoint.hermes.HermesDeleteMessagesEndpoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GiftManager {
    private static GiftManager instance;
    /**
     * GiftResponseListener unpauses this timer on every gift response it receives.
     */
    public PeriodicTimer retryTimer = new PeriodicTimer(1800000);
    /**
     * Every applied gift except the profile reset (code 121) is appended here, including gifts
     * that are not tracked.
     */
    public ArrayList<GiftEntry> pendingGifts = new ArrayList<>();
    /**
     * closeGiftSession clears this, as do the dialog listeners when their non-restore index is
     * chosen.
     */
    public GiftEntry activeDialog = null;

    /**
     * The locals start as nothing granted, one item and tracked. Each case overrides them before
     * the shared tracking call at the end.
     */
    private void applyGift(GiftEntry gift, String giftType) {
        int eventCode = 0;
        int xp = 0;
        int population = 0;
        int cash = 0;
        int diamonds = 0;
        int itemAmount = 1;
        boolean shouldTrack = true;
        boolean shouldSendPlayerStatus = false;

        switch (gift.code) {
            case 1:
                // A population gift with a positive amount spawns boats and is reported as
                // population rather than as an item.
                if (gift.amount > 0) {
                    MinigameController.spawnBoat(gift.amount);
                    population = gift.amount;
                    itemAmount = 0;
                    break;
                }
                // no population granted: handled like any other resource
            default:
                // The gain is applied only when the resulting amount stays above zero. For
                // example, holding 10 and receiving -15 gives -5, so the resource is set to 0
                // instead and no amount is reported.
                if (Resources2.getResourceAmount(gift.code) + gift.amount > 0) {
                    Resources2.applyResourceGain(gift.code, gift.amount);
                    // Codes 0, 3 and 4 are reported through the xp, cash and diamonds fields. The
                    // default sits between cases but only catches other codes, which are reported
                    // as items with an event code looked up from OdsTables.
                    switch (gift.code) {
                        case 0:
                            xp = gift.amount;
                            itemAmount = 0;
                            break;
                        default:
                            eventCode = OdsTables.getIntValue(44, 29, gift.code);
                            itemAmount = gift.amount;
                            break;
                        case 3:
                            cash = gift.amount;
                            itemAmount = 0;
                            break;
                        case 4:
                            diamonds = gift.amount;
                            itemAmount = 0;
                            break;
                    }
                } else {
                    Resources2.setResourceAndNotify(gift.code, 0);
                    itemAmount = 0;
                }
                break;
            // Unknown names (-1) and codes 115 and 116 change nothing and are not reported, but
            // they are still queued in pendingGifts.
            case -1:
            case 115:
            case 116:
                shouldTrack = false;
                itemAmount = 0;
                break;
            // Codes 117 and 118 overwrite resources 3 and 4 with the gift amount instead of adding
            // to them.
            case 117:
                Resources2.setResourceAndNotify(3, gift.amount);
                eventCode = 234582;
                itemAmount = 0;
                break;
            case 118:
                Resources2.setResourceAndNotify(4, gift.amount);
                eventCode = 234581;
                itemAmount = 0;
                break;
            // Code 119 resets the level to 1 and resource 0 to 0 regardless of the amount. It is
            // the only case that also sends user info.
            case 119:
                Progression.setLevel(1);
                Resources2.setResourceAndNotify(0, 0);
                eventCode = 244917;
                itemAmount = 0;
                shouldSendPlayerStatus = true;
                break;
            // Code 120 zeroes the progression population, then sets resource 1 to the gift amount.
            case 120:
                Progression.setPopulationAndRefresh(0);
                Resources2.setResourceAndNotify(1, gift.amount);
                eventCode = 244918;
                itemAmount = 0;
                break;
            // Code 121 disables stats and saving, clears storage, puts the gift message on the
            // restart screen and asks for message deletion. It returns before queueing or
            // tracking, and a failed request is only printed.
            case 121:
                StatsReporter.trackErrorEvent("customer_care", 0, 0, 0, 0, 234580, 1);
                StatsReporter.getInstance().enabled = false;
                SaveManager.setSaveEnabled(false);
                SaveManager.resetStorage();
                RestartScreen.setMessage(gift.message);
                try {
                    OnlineManager.getSocialStorage().getMessageService()
                        .request(new HermesDeleteMessagesEndpoint("secured"), "", new CareMessageListener(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
        }

        pendingGifts.add(gift);

        // sendPlayerStatus is called for every tracked gift, but sendUserInfo only for code 119.
        if (shouldTrack) {
            StatsReporter.trackErrorEvent(giftType, diamonds, cash, population, xp, eventCode, itemAmount);
            StatsReporter.sendPlayerStatus(193997);
            if (shouldSendPlayerStatus) {
                StatsReporter.sendUserInfo();
            }
        }
    }

    public static GiftManager getInstance() {
        if (instance == null) {
            instance = new GiftManager();
        }
        return instance;
    }

    /**
     * A missing body, type or gift_type reads as an empty string, and an empty gift_type is
     * reported as customer_care.
     */
    final void handleGiftPayload(JSONObject json) {
        String body = json.optString("body", "");
        String type = json.optString("type", "");
        String giftType = json.optString("gift_type", "");

        // Every backslash is removed before parsing, so escaped quotes become plain quotes; for
        // example {\"gifts\":[]} becomes {"gifts":[]}.
        body = body.replaceAll("\\\\", "");

        if (giftType.equals("") || giftType == null) {
            giftType = "customer_care";
        }

        if ("gift".equals(type)) {
            JSONObject bodyJson;
            try {
                // A body that is not valid JSON drops the whole message without applying anything.
                bodyJson = new JSONObject(body);
            } catch (JSONException e) {
                return;
            }

            JSONArray giftsArray = bodyJson.optJSONArray("gifts");
            if (giftsArray != null) {
                // The same message text is attached to every gift in the array.
                String message = new String(bodyJson.optString("message", "").getBytes());

                // Names must match exactly, including case. Anything unrecognised becomes code -1,
                // which applyGift queues without changing state.
                for (int i = 0; i < giftsArray.length(); i++) {
                    String giftName = giftsArray.optJSONObject(i).optString("name", "");
                    int resourceType;

                    if (giftName.equals("Cash")) {
                        resourceType = 3;
                    } else if (giftName.equals("Diamonds")) {
                        resourceType = 4;
                    } else if (giftName.equals("XP")) {
                        resourceType = 0;
                    } else if (giftName.equals("Population")) {
                        resourceType = 1;
                    } else if (giftName.equals("Blueprint")) {
                        resourceType = 81;
                    } else if (giftName.equals("Geodesy Plan")) {
                        resourceType = 75;
                    } else if (giftName.equals("Timberjack")) {
                        resourceType = 76;
                    } else if (giftName.equals("Land Deed")) {
                        resourceType = 77;
                    } else if (giftName.equals("Shelf")) {
                        resourceType = 78;
                    } else if (giftName.equals("Accountant")) {
                        resourceType = 79;
                    } else if (giftName.equals("Loader")) {
                        resourceType = 80;
                    } else if (giftName.equals("Age Reset")) {
                        resourceType = 115;
                    } else if (giftName.equals("Backup Restore")) {
                        resourceType = 116;
                    } else if (giftName.equals("Reset Cash (Soft Currency)")) {
                        resourceType = 117;
                    } else if (giftName.equals("Reset Gems (Hard Currency)")) {
                        resourceType = 118;
                    } else if (giftName.equals("Reset XP (Experience)")) {
                        resourceType = 119;
                    } else if (giftName.equals("Reset Population (Hard Currency)")) {
                        resourceType = 120;
                    } else if (giftName.equals("Reset Profile")) {
                        resourceType = 121;
                    } else {
                        resourceType = -1;
                    }

                    // A missing value reads as 0.
                    int value = giftsArray.optJSONObject(i).optInt("value");
                    applyGift(new GiftEntry(resourceType, value, message), giftType);
                }
            }
        } else if ("OptionalRestoreSave".equals(type)) {
            // Restore save messages skip the body and become code 116, with value 0 for optional
            // and 1 for mandatory, carrying the whole JSON text as the message.
            applyGift(new GiftEntry(116, 0, json.toString()), giftType);
        } else if ("MandatoryRestoreSave".equals(type)) {
            applyGift(new GiftEntry(116, 1, json.toString()), giftType);
        }
    }

    /**
     * ConfirmListener calls this with performRestore true and isRestore false. Cloud saving is
     * enabled only when performRestore is true, but save availability is always set and
     * activeDialog is always cleared.
     */
    public final void closeGiftSession(boolean performRestore, boolean isRestore) {
        if (performRestore) {
            CityManager cityManager = CityManager.getInstance();
            if (cityManager.homeCity != cityManager.currentCity) {
                CityManager.getInstance().returnToHomeCity();
            }

            ScreenManager.getInstance().tickScenes();
            InputManager.requeueAll();

            StateManager.getInstance();
            GameState.startState("LBC_CC", isRestore);

            SaveManager.markPending();
        }

        CloudSaveManager.getInstance();
        CloudSaveManager.setCloudSaveEnabled(performRestore);
        CloudSaveManager.getInstance().setSaveAvailable(true);
        activeDialog = null;
    }
}
