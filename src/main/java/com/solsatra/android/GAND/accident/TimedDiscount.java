/*
 * Runs a time-limited shop discount. checkDailyOffer may start a discount by setting
 * discountFactor below 1 and expireTime, and it arms a one-shot timer whose onExpired resets the
 * factor to 1. discountPrice and fillPurchaseOffer apply the factor to prices shown in the UI.
 * Without a valid clock the discount is paused and prices show in full; update() resumes or ends
 * it once the clock is valid again. All state persists under record keys 22126 to 22131, and
 * changes mark save group 12 dirty.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.TextItemSprite;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

public final class TimedDiscount implements TimerCallback {
    private static long lastResetTime = 0L;
    private static boolean bonusPending = false;
    private static float discountFactor = 1.0F;
    private static long lastPromoTime = 0L;
    /**
     * Starts at Long.MAX_VALUE, so the remaining time is huge until a discount sets a real end
     * time.
     */
    private static long expireTime = 9223372036854775807L;
    private static boolean firstRun = true;
    private static boolean paused = false;
    private static TimedDiscount instance;

    /**
     * Hides both price labels first and shows them only if the discount lowers the price.
     * Otherwise it writes the normal price into labelFree and clears nothing else.
     */
    public static void fillPurchaseOffer(TextItemSprite labelFree, TextLabel regularPrice, TextLabel discountPrice, int originalPrice) {
        regularPrice.setActive(false);
        discountPrice.setActive(false);
        if (isDiscountActive()) {
            int discountedPrice = discountPrice(originalPrice);
            if (discountedPrice < originalPrice) {
                regularPrice.setActive(true);
                regularPrice.selectOption(16515, originalPrice);
                discountPrice.setActive(true);
                discountPrice.selectOption(16515, discountedPrice);
                labelFree.setText("");
                return;
            }
        }
        MessageBuilder copper = TextManager.getTextHolder(16515).appendNumber(originalPrice, 1);
        labelFree.setItems(16515, copper.parts, copper.build());
    }

    public static void update() {
        int remainingSeconds;
        // Runs once the clock is valid again after a pause: it re-arms the expiry timer from
        // expireTime, or ends an active discount if that time has passed.
        if (paused && TimerManager.hasValidClock()) {
            paused = false;
            remainingSeconds = (int) (expireTime - TimerManager.getAdjustedTime());
            if (remainingSeconds > 0) {
                startCountdown();
                com.solsatra.gllib.timer.TimerManager.createTimer(remainingSeconds * 1000, -1, false, getInstance());
            } else if (isDiscountActive()) {
                resetDiscount();
            }
        }

        // A discount active while the offline-promo setting is off is ended at once.
        if (isDiscountActive() && !GameConfig.getInstance().isSkipTimerOfflinePromoEnabled()) {
            resetDiscount();
        }

        if (isDiscountActive() && !TimerManager.hasValidClock()) {
            paused = true;
            MainMenu.getInstance().refreshPanels();
        }
    }

    public static int discountPrice(int originalPrice) {
        int hi = 0;
        if (!paused) {
            // Rounds the discounted price up unless it is exact. For example, 15 at 0.5 gives 7.5
            // + 0.999, truncated to 8, while 10 at 0.5 gives 5.999, truncated to 5.
            hi = (int) (originalPrice * discountFactor + 0.999F);
        } else {
            hi = originalPrice;
        }
        return hi;
    }

    public static void grantBonusIfReady(int elapsedTime) {
        // 86,400,000 ms is one day, and the bonus is only recorded when the clock is valid.
        if (elapsedTime >= 86400000 && TimerManager.hasValidClock()) {
            bonusPending = true;
            SaveManager.markDirty(12);
        }
    }

    public static boolean isDiscountActive() {
        return !paused && discountFactor != 1.0F;
    }

    public static long getRemainingTime() {
        return expireTime - TimerManager.getAdjustedTime();
    }

    public static void checkDailyOffer() {
        if (GameConfig.getInstance().isSkipTimerOfflinePromoEnabled()) {
            if (StateManager.getInstance().currentState instanceof GameScreen && TimerManager.hasValidClock()) {
                // Whole days since the last discount started, from a millisecond difference.
                int daysSinceLastReset = (int) ((TimerManager.getAdjustedTime() - lastResetTime) / 86400000L);
                int resources = Resources2.getResourceAmount(4);

                // Branches are checked in order and the first match wins. For example, 4 days with
                // 200 of resource 4 starts a 50 percent discount for 24 hours.
                if (daysSinceLastReset >= 3 && resources > 120) {
                    lastResetTime = TimerManager.getAdjustedTime();
                    discountFactor = 0.5F;
                    expireTime = lastResetTime + 86400000L;
                    com.solsatra.gllib.timer.TimerManager.createTimer(86400000, -1, false, getInstance());
                    startCountdown();
                } else if (daysSinceLastReset >= 10 && resources < 5) {
                    lastResetTime = TimerManager.getAdjustedTime();
                    discountFactor = 0.3F;
                    expireTime = lastResetTime + 86400000L;
                    com.solsatra.gllib.timer.TimerManager.createTimer(86400000, -1, false, getInstance());
                    startCountdown();
                } else if (daysSinceLastReset >= 7 && bonusPending) {
                    bonusPending = false;
                    lastResetTime = TimerManager.getAdjustedTime();
                    discountFactor = 0.5F;
                    expireTime = lastResetTime + 43200000L;
                    com.solsatra.gllib.timer.TimerManager.createTimer(43200000, -1, false, getInstance());
                    startCountdown();
                } else if (daysSinceLastReset >= 3 && QuestManager.hasAnyBoost()) {
                    int daysSincePromo = (int) (TimerManager.getAdjustedTime() - lastPromoTime) / 86400;
                    if (daysSincePromo > 14) {
                        bonusPending = false;
                        lastResetTime = TimerManager.getAdjustedTime();
                        discountFactor = 0.5F;
                        expireTime = lastResetTime + 86400000L;
                        com.solsatra.gllib.timer.TimerManager.createTimer(86400000, -1, false, getInstance());
                        startCountdown();
                    }
                }

                // Save group 12 is marked dirty whenever the screen and clock checks pass, even if
                // no discount started.
                SaveManager.markDirty(12);
            }
        }
    }

    public static void save(RecordStore store) {
        store.put(22126, new Variant(lastResetTime));
        store.put(22127, new Variant(bonusPending));
        store.put(22128, new Variant(discountFactor));
        store.put(22129, new Variant(lastPromoTime));
        store.put(22130, new Variant(expireTime));
        store.put(22131, new Variant(firstRun));
    }

    public static void load(RecordStore store) {
        Variant var = store.get(Integer.valueOf(22126));
        lastResetTime = var.getLong(0L);
        var = store.get(Integer.valueOf(22127));
        bonusPending = var.getBoolean(false);
        var = store.get(Integer.valueOf(22128));
        discountFactor = var.getFloat(0.0F);
        var = store.get(Integer.valueOf(22129));
        lastPromoTime = var.getLong(0L);
        var = store.get(Integer.valueOf(22130));
        expireTime = var.getLong(0L);
        var = store.get(Integer.valueOf(22131));
        firstRun = var.getBoolean(false);

        // Without a usable clock the countdown is resumed later from update()
        if (GLLib.isClockReady()) {
            long remaining = expireTime - TimerManager.getAdjustedTime();
            if (remaining > 0L) {
                MainMenu.getInstance().refreshPanels();
                com.solsatra.gllib.timer.TimerManager.createTimer((int) remaining, -1, false, getInstance());
            } else {
                resetDiscount();
            }
        } else {
            paused = true;
        }
    }

    private static TimedDiscount getInstance() {
        if (instance == null) {
            instance = new TimedDiscount();
        }
        return instance;
    }

    /**
     * Only the first discount ever fires quest event 233, and it clears firstRun for later ones.
     */
    private static void startCountdown() {
        if (firstRun) {
            firstRun = false;
            QuestManager.getInstance().triggerEvent(233, 0, 0);
            SaveManager.markDirty(12);
        }
        MainMenu.getInstance().refreshPanels();
    }

    /**
     * A factor of 1.0 makes isDiscountActive false and leaves discountPrice returning the full
     * price.
     */
    private static void resetDiscount() {
        discountFactor = 1.0F;
        MainMenu.getInstance().refreshPanels();
        SaveManager.markDirty(12);
    }

    @Override
    public final void onExpired(Timer timer) {
        resetDiscount();
    }

    @Override
    public final void onTick(Timer timer) {
    }
}
