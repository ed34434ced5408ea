/*
 * Links ad events between the game and AdsBridge, and turns ad rewards into game effects.
 * storeAdLocation keeps each incoming event per ad location. It either caches the event while an
 * ad is requested or forwards it to the scene slot held in that location's record. getAdRecord
 * supplies those records from a cache that renews entries once they reach ten seconds.
 * applyInventoryRewards reads an _inventory object, pauses the minigame timer or spawns gems, and
 * sets inventoryChanged. addInventoryPayload later writes zeroed counts for both keys into
 * outgoing state and clears that flag.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.ads.bridge.AdsBridge;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.board.ContractRecord;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.GLLib;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdsRewardManager {
    /**
     * This is uiScale times 100, truncated toward zero; for example, a scale of 1.5 gives 150.
     */
    public static final int scaleFactor = (int)(100.0f * GameConfig.uiScale);
    /**
     * Both reward handling and the reset payload walk these two keys in this order.
     */
    private static String[] inventoryKeys = { "ads_minigame_timer_skip", "ads_gems" };
    private static AdsRewardManager instance = null;
    private boolean started = false;
    /**
     * Keyed by ad location string. This class only puts records here, one per location seen.
     */
    public HashMap<String, ContractRecord> adCache = new HashMap<String, ContractRecord>();
    public JSONObject pendingJson = null;
    public boolean adsReady = false;
    public boolean adsEnabled = false;
    public boolean pendingRewardAd = false;
    /**
     * Links applyInventoryRewards and addInventoryPayload: the first sets it and the second
     * reports it and resets it.
     */
    private boolean inventoryChanged = false;
    
    public static AdsRewardManager getInstance() {
        if (AdsRewardManager.instance == null) {
            AdsRewardManager.instance = new AdsRewardManager();
        }
        return AdsRewardManager.instance;
    }
    
    public static boolean isSupported() {
        return true;
    }
    
    public static void onToggle() {
    }
    
    /**
     * Turns the online manager off when the game pauses.
     */
    public static void onPauseHook() {
        OnlineManager.getInstance().setEnabled(false);
    }
    
    /**
     * Opens the ads bridge with the current text language.
     */
    public static void sendAdEvent() {
        AdsBridge.open(TextManager.language);
    }
    
    /**
     * A record under ten seconds old is reused. A missing or older record is replaced by a new
     * one, so its slot and payload are dropped.
     */
    public ContractRecord getAdRecord(final String s) {
        if (this.adCache.containsKey(s)) {
            final ContractRecord contractRecord = this.adCache.get(s);
            // Requests younger than ten seconds are reused.
            if (TimerManager.getCurrentTime() - contractRecord.createdAt < 10000L) {
                return contractRecord;
            }
            this.adCache.put(s, new ContractRecord());
        }
        else {
            this.adCache.put(s, new ContractRecord());
        }
        // Both branches above leave a record under s, so this lookup returns the one just kept or
        // stored.
        return this.adCache.get(s);
    }
    
    /**
     * Applies each positive amount. A timer skip stops the timer regardless of the amount; gems
     * spawn the amount at screen centre. The return value is inventoryChanged, which stays true
     * until addInventoryPayload clears it. On failure this returns false and leaves the flag untouched.
     */
    public final boolean applyInventoryRewards(final boolean success, final JSONObject response) {
        boolean result = false;
        if (success) {
            if (response.has("_inventory")) {
                final JSONObject inventory = response.optJSONObject("_inventory");
                // Both keys are walked, so a response that carries both triggers both effects in
                // one call.
                for (int i = 0; i < 2; ++i) {
                    final String key = inventoryKeys[i];
                    if (inventory.has(key)) {
                        final int amount = inventory.optInt(key);
                        if (amount > 0) {
                            int applied;
                            if (key.equals("ads_minigame_timer_skip")) {
                                final LevelScreen timer = CityManager.getInstance().homeCity.playerCharacter.skipModel;
                                // Remaining time is in milliseconds and is truncated to whole
                                // seconds. So 2500 ms reports 2, and anything under 1000 ms sends
                                // no stats event.
                                final int seconds = (int)(timer.getRemainingTime() / 1000L);
                                if (seconds > 0) {
                                    StatsReporter.trackEventBasic(0, 228935, 0, seconds, 235924, 0, 0, 0, 0);
                                }
                                // The timer is paused whether or not any time remained; the amount
                                // only decides that this branch runs.
                                timer.setPaused(true);
                                applied = 1;
                            }
                            else if (key.equals("ads_gems")) {
                                // Shifting width and height right by one halves them.
                                Collectable.spawn(4, amount, GLLib.getScreenWidth() >> 1, GLLib.getScreenHeight() >> 1, true);
                                if (amount > 0) {
                                    StatsReporter.trackEventBasic(0, 228935, 0, 0, 0, 0, amount, 0, 0);
                                }
                                applied = 1;
                            }
                            else {
                                applied = 0;
                            }
                            if (applied != 0) {
                                this.inventoryChanged = true;
                            }
                        }
                    }
                }
            }
            // The result also reflects earlier rewards not yet reported. A call that applies
            // nothing new can still return true.
            result = this.inventoryChanged;
        }
        return result;
    }
    
    public final void storeAdLocation(final JSONObject event) {
        // The event is stored as pendingJson even when it has no ads_location.
        this.pendingJson = event;
        final boolean hasLocation = event.has("ads_location");
        try {
            if (hasLocation) {
                final String location = event.getString("ads_location");
                // Fetching the record may swap in a fresh one if the old one is ten seconds old or
                // more.
                final ContractRecord record = this.getAdRecord(location);
                // A slot of -1 means no handler exists yet: the event is kept and an ad is
                // requested. Otherwise the event goes straight to the handler.
                if (record.slotIndex == -1) {
                    record.payload = event;
                    AdsBridge.requestAd(location);
                }
                else {
                    ScreenManager.getInstance().sendJsonToScenes(event, record.slotIndex);
                }
            }
        }
        catch (JSONException ignored) {
        }
    }
    
    public final void addInventoryPayload(final JSONObject state) {
        try {
            // The object is built before the flag check but attached only when a reward has been
            // applied.
            final JSONObject inventory = new JSONObject();
            if (this.inventoryChanged) {
                for (int i = 0; i < 2; ++i) {
                    // Each key is reported as zero.
                    inventory.put(inventoryKeys[i], 0);
                }
                // The flag is cleared before state.put, so if put throws the flag is already
                // false.
                this.inventoryChanged = false;
                state.put("_inventory", inventory);
            }
        }
        catch (JSONException ignored) {
        }
    }
}
