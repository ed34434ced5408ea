/*
 * Holds 114 resource amounts in SecureInt slots, plus a running total of types 6 and up. Additions
 * go through addResourceInternal, which caps each type by table 44 column 2, keeps the total in
 * step and fires quest events. applyResourceChange builds on that path. For type 1 it raises
 * population while thresholds are met, and for type 0 it turns XP into level-ups with their
 * unlocks and screens. It then notifies listeners and updates achievement counters. init() must
 * run before anything else, because it creates the amount slots and the listener list.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.friends.SocialBridge;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.secure.SecureInt;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Resources2 {
    /**
     * Created in init(). add and remove ignore nulls, add refuses duplicates, and listeners are
     * called in the order they were added.
     */
    private static ArrayList<ResourceListener> listeners;
    /**
     * One shared array that getUnlockSlots overwrites and returns on every call, so a result kept
     * from an earlier call changes too.
     */
    private static int[] unlockSlots = new int[2];
    /**
     * Counts positive amounts added to type 81; isSpecialBelowCap compares it with type 81's cap.
     */
    private static int specialCount = 0;
    /**
     * Every slot is null until init() fills it.
     */
    private static SecureInt[] amounts = new SecureInt[114];
    /**
     * Sum of the amounts of types 6 to 113; types 0 to 5 are never counted.
     */
    private static SecureInt totalStored = new SecureInt();

    public static void addListener(ResourceListener resourceListener) {
        if (resourceListener != null && !listeners.contains(resourceListener)) {
            listeners.add(resourceListener);
        }
    }

    public static int getDiscountedRate(int i) {
        // Works on k = i / 1000 (integer division), giving about 0.01 * k^0.75. Example: i =
        // 10,000,000 gives k = 10000 and 0.1 * 100 = 10. Below 1000, k is 0, the product is NaN
        // and the cast gives 0, which the floor raises to 1.
        int ceil = (int) Math.ceil((float) Math.pow((double) (i / 1000), -0.25d) * (0.01f * ((float) (i / 1000))));
        if (ceil <= 0) {
            ceil = 1;
        }
        return ceil;
    }

    public static void applyResourceGain(int type, int amount) {
        applyResourceChange(type, amount, false);
    }

    /**
     * The old amount must be subtracted from totalStored before amounts[type] is overwritten,
     * otherwise the total drifts.
     */
    private static void storeResourceAmount(int type, int amount) {
        if (type >= 6) {
            // Example: type 7 changing from 50 to 80 removes 50 and adds 80, so the total grows by
            // 30.
            totalStored.setValue(totalStored.getValue() - getResourceAmount(type));
            totalStored.setValue(totalStored.getValue() + amount);
        }
        amounts[type].setValue(amount);
        // Every store marks save slot 2 dirty, including changes to types 0 to 5.
        SaveManager.markDirty(2);
    }

    public static void addResourceSilently(int type, int amount) {
        addResourceInternal(type, amount, false);
    }

    public static void setResourceAmount(int type, int amount) {
        new StringBuilder("SetResourceAmount() - Invalid Resource type (").append(type).append(")");
        GLLib.debugAssert();
        // Negative amounts become 0, and a negative cap means the type has no limit. Example: cap
        // 500 and amount 800 store 500. No quest events or listener calls happen here.
        if (amount < 0) {
            amount = 0;
        }
        int cap = OdsTables.getIntValue(44, 2, type);
        if (cap >= 0) {
            amount = Math.min(amount, cap);
        }
        storeResourceAmount(type, amount);
    }

    public static void setResourceAndNotify(int type, int amount) {
        setResourceAmount(type, amount);
        notifyListeners(type);
    }

    /**
     * Only amount is used; it is compared with the current amount of resource 4.
     */
    public static boolean isWithinLimit(int type, int amount) {
        return amount <= getResourceAmount(4);
    }

    public static void removeListener(ResourceListener resourceListener) {
        if (resourceListener != null && listeners.contains(resourceListener)) {
            listeners.remove(resourceListener);
        }
    }

    public static int getResourceAmount(int i) {
        new StringBuilder("GetResourceAmount() - Invalid Resource type = ").append(i);
        GLLib.debugAssert();
        return getRawAmount(i);
    }

    private static void notifyListeners(int type) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onResourceChanged(type);
        }
    }

    public static int getResourceCap(int i) {
        return OdsTables.getIntValue(44, 4, i);
    }

    public static String getResourceName(int i) {
        return OdsTables.getStringValue(44, 0, i);
    }

    public static boolean isStorageFull(int i) {
        // Depends only on resource 5: true once its amount reaches its own cap in table 44 column
        // 2.
        return getResourceAmount(5) >= OdsTables.getIntValue(44, 2, 5);
    }

    public static void setSpecialCount(int i) {
        specialCount = i;
    }

    public static int[] getUnlockSlots(int type) {
        for (int i = 0; i < 2; i++) {
            // Both slots reset to -1 first, so values from an earlier call never carry over.
            unlockSlots[i] = -1;
        }
        int intValue = OdsTables.getIntValue(44, 10, type);
        // Column 10 value 1 fills slot 0 with 1; values 2 to 5 fill slot 1 with a row from
        // findUnlockIndex. Any other value leaves both slots at -1.
        if (intValue == 1) {
            unlockSlots[0] = 1;
        }
        if (intValue >= 2 && intValue <= 5) {
            unlockSlots[1] = findUnlockIndex(type);
        }
        return unlockSlots;
    }

    /**
     * Only rows whose column 26 is 9 or 2 are searched, through columns 72 to 80 inclusive; -1 if
     * none refers to type.
     */
    public static int findUnlockIndex(int type) {
        for (int row = 0; row < 74; row++) {
            int intValue = OdsTables.getIntValue(0, 26, row);
            if (intValue == 9 || intValue == 2) {
                for (int col = 72; col <= 80; col++) {
                    int intValue2 = OdsTables.getIntValue(0, col, row);
                    // A non -1 cell names a row of table 50, and the row matches when column 10 of
                    // that row equals type.
                    if (!(intValue2 == -1 || OdsTables.getIntValue(50, 10, intValue2) != type)) {
                        return row;
                    }
                }
            }
        }
        return -1;
    }

    private static int getRawAmount(int i) {
        return amounts[i].getValue();
    }

    public static int computeXpRequirement(int i) {
        // Example: i = 1000 gives 1000^0.78 ≈ 218.8, times 0.08 ≈ 17.5, rounded up to 18.
        return (int) Math.ceil(((double) 8.0E-2f) * Math.pow((double) i, (double) 0.78f));
    }

    /**
     * silent only suppresses the spend sounds for types 3 and 4; everything else runs either way.
     */
    public static void applyResourceChange(int type, int delta, boolean silent) {
        // The amount is stored and capped first, so the checks below see the new value.
        addResourceInternal(type, delta, false);
        if (delta < 0 && !silent) {
            switch (type) {
                case 3:
                    // Both spend sounds are positioned at the horizontal centre of the screen.
                    SoundManager.playSound(16, GLLib.getScreenWidth() >> 1);
                    break;
                case 4:
                    SoundManager.playSound(28, GLLib.getScreenWidth() >> 1);
                    break;
            }
        }
        if (type == 1) {
            Progression instance = Progression.getInstance();
            int population = instance.population.getValue();
            if (population < 40) {
                // The capacity for the current population is the threshold for the next step.
                // Example: at population 5 with capacity(5) reached, population becomes 6 and the
                // threshold moves to capacity(6), so one gain can raise several steps.
                int capacity = Progression.getCapacityForPopulation(population);
                int newPopulation = population;
                // Raise the population level as long as the amount reaches the next threshold.
                while (getResourceAmount(1) >= capacity && !Progression.isPopulationMax()) {
                    newPopulation++;
                    // A result screen opens for each step gained, before the new population is
                    // stored.
                    ScreenManager.getInstance().openResultScreen(1, newPopulation);
                    instance.setPopulation(newPopulation);
                    instance.refreshUnlockedItems();
                    // population here still holds the value before the increment, so starting at
                    // 39 the loop stops after reaching 40.
                    if (population >= 39) {
                        break;
                    }
                    capacity = Progression.getCapacityForPopulation(newPopulation);
                    population = newPopulation;
                }
            }
        } else if (type == 0) {
            // When level 99 is already full, the method returns early, so listeners and
            // achievements are not updated for this call.
            if (Progression.getLevel() == 99 && getResourceAmount(0) >= Progression.getLevelCost(99)) {
                return;
            }
            Progression progression = Progression.getInstance();
            if (type == 0) {
                int startLevel = Progression.getLevel();
                if (startLevel != 99) {
                    int remaining = getResourceAmount(0);
                    int levelCost = Progression.getLevelCost(startLevel);
                    int level = startLevel;
                    // Spend XP on level-ups while enough is left for the next level.
                    while (remaining >= levelCost && level != 99) {
                        int reachedLevel;
                        int rowCount;
                        level++;
                        remaining -= levelCost;
                        levelCost = Progression.getLevelCost(level);
                        Progression.setLevel(level);
                        if (level == 99) {
                            // At the final level the leftover XP is clamped to that level's cost,
                            // the same limit addResourceInternal applies.
                            remaining = Math.min(remaining, levelCost);
                        }
                        // This goes through setResourceAmount, so the reduction fires no quest
                        // events, but listeners are told about type 0 at each step.
                        setResourceAndNotify(0, remaining);
                        ItemProgress.getInstance();
                        reachedLevel = progression.level.getValue();
                        rowCount = OdsTables.getRowCount(0);
                        int row = 0;
                        while (row < rowCount) {
                            int matches;
                            // Every table-0 row whose ItemProgress.getTimeCost equals the level
                            // just reached is enabled, which can be several rows per level.
                            if (reachedLevel == ItemProgress.getTimeCost(row)) {
                                matches = 1;
                            } else {
                                matches = 0;
                            }
                            if (matches != 0) {
                                ItemProgress.enable(row);
                            }
                            row++;
                        }
                        // Reaching level 10 opens the current city's dialog.
                        if (progression.level.getValue() == 10) {
                            CityManager.getInstance().currentCity.openDialog(true);
                        }
                        UpgradeMenu2.getInstance().onItemChanged(0);
                        // Quest event 234 and a result screen are fired once per level gained, so
                        // a two-level jump opens two screens.
                        QuestManager.getInstance().triggerEvent(234, progression.level.getValue(), -1);
                        ScreenManager.getInstance().openResultScreen(0, progression.level.getValue());
                        PointcutsManager pointcuts = PointcutsManager.getInstance();
                        int newLevel = progression.level.getValue();
                        // A JSON or trigger failure is only logged, and the level-up continues
                        // either way.
                        if (pointcuts.canTrigger()) {
                            try {
                                JSONObject params = new JSONObject();
                                params.put("level", newLevel);
                                int error = PointcutsManager.trigger("level_up", params);
                                if (error != 0) {
                                    GLLib.debugLog("[PointcutsMgr] `TriggerLevelUpPointcut`. Can't trigger pointcut, error: " + error);
                                }
                            } catch (JSONException e) {
                                GLLib.debugLog("[PointcutsMgr] `TriggerLevelUpPointcut`: could not create json object");
                            }
                        }
                    }
                    // User info is sent at most once per call, however many levels were gained.
                    if (Progression.getLevel() > startLevel) {
                        StatsReporter.sendUserInfo();
                    }
                }
            }
        }
        // A zero delta stores the same value and notifies no one; on a level-up, type 0 listeners
        // may hear about it more than once in one call.
        if (delta != 0) {
            notifyListeners(type);
        }
        AchievementTracker achievements = AchievementTracker.getInstance();
        if (type == 1) {
            // All three counters receive the current amount of resource 1. The unlocks at 7000,
            // 24000 and 78000 progress are checked only while connected.
            int amount = getResourceAmount(1);
            achievements.setCount(10, amount);
            achievements.setCount(11, amount);
            achievements.setCount(12, amount);
            if (OnlineManager.isGoogleConnected()) {
                SocialBridge.setType(6);
                if (achievements.getSlot(12).getProgress() >= 78000) {
                    SocialBridge.unlockAchievement("CgkI0bqOzN0WEAIQBA");
                }
                if (achievements.getSlot(11).getProgress() >= 24000) {
                    SocialBridge.unlockAchievement("CgkI0bqOzN0WEAIQAw");
                }
                if (achievements.getSlot(10).getProgress() >= 7000) {
                    SocialBridge.unlockAchievement("CgkI0bqOzN0WEAIQAg");
                }
            }
        }
        if (type == 3 && delta > 0) {
            // Positive gains of type 3 send a TierEntry to channel 2, with the gained amount as
            // its score.
            NoticeManager notices = NoticeManager.getInstance();
            TierEntry tierEntry = new TierEntry();
            tierEntry.score = delta;
            notices.dispatchTo(2, tierEntry);
        }
    }

    private static void addResourceInternal(int type, int amount, boolean z) {
        if (GameConfig.debugLogging) {
            GLLib.debugLog("AddResourceAmountSilent: type = " + type + " amount = " + amount);
            GLLib.debugTrace();
        }
        new StringBuilder("AddResourceAmount() - Invalid Resource type (").append(type).append(")");
        GLLib.debugAssert();
        // A negative sum only triggers the debug assert and is stored as is; unlike
        // setResourceAmount, it is not raised to 0.
        int newAmount = getRawAmount(type) + amount;
        if (newAmount < 0) {
            new StringBuilder("AddResourceAmount() - Amount of the resource ").append(type).append(" is negative (").append(newAmount).append(")");
            GLLib.debugAssert();
        }
        int cap = OdsTables.getIntValue(44, 2, type);
        if (cap >= 0) {
            newAmount = Math.min(newAmount, cap);
        }
        // Resource 1 exceeding resource 2 triggers the debug assert only; the value is still
        // stored.
        if (type == 1 && newAmount > getResourceAmount(2)) {
            GLLib.debugAssert();
        }
        // At the last level XP cannot exceed that level's cost.
        if (type == 0 && Progression.getLevel() == 99) {
            newAmount = Math.min(newAmount, Progression.getLevelCost(99));
        } else if (type == 81 && amount > 0) {
            // The requested amount is counted even if the cap cut it down.
            specialCount += amount;
        }
        // Stored before the quest events so that they read the updated totalStored.
        storeResourceAmount(type, newAmount);
        // Percentage of resource 5 taken by stored types. Example: a total of 300 with resource 5
        // at 1200 gives 25.
        int fillPercent = (totalStored.getValue() * 100) / getResourceAmount(5);
        QuestManager.getInstance().triggerEvent(214, fillPercent, -1);
        QuestManager.getInstance().dispatchEvent(118, type, newAmount, 0, 0);
        QuestManager.getInstance().dispatchEvent(134, type, amount, 0, 0);
        // The first value is the space left: resource 5 minus the stored total.
        QuestManager.getInstance().dispatchEvent(138, getResourceAmount(5) - totalStored.getValue(), amount, 0, 0);
        QuestManager.getInstance().triggerEvent(219, type, newAmount);
        // Integer division, so the value is 0 until newAmount reaches the amount of resource 5.
        QuestManager.getInstance().triggerEvent(221, type, newAmount / getResourceAmount(5));
        QuestManager.getInstance().triggerEvent(228, totalStored.getValue(), newAmount);
        QuestManager.getInstance().triggerEvent(232, type, newAmount / getResourceAmount(5));
        if (type == 1 && newAmount >= 250) {
            // At 250 or more of type 1 the home city's status tracker is revealed, even while a
            // friend's city is shown.
            CityManager.getInstance().homeCity.statusTracker.reveal();
        }
        StatusPanel findHeadquarters = CityManager.getInstance().homeCity.findHeadquarters();
        if (findHeadquarters != null) {
            findHeadquarters.firstFrame = true;
        }
    }

    /**
     * Creates a new SecureInt in every slot and a new, empty listener list, dropping earlier
     * listeners. specialCount is not reset.
     */
    public static void init() {
        int i = 0;
        while (i < 114) {
            amounts[i] = new SecureInt();
            i++;
        }
        listeners = new ArrayList<>(2);
        totalStored.setValue(0);
    }

    public static int getSpecialCount() {
        return specialCount;
    }

    public static boolean isSpecialBelowCap() {
        return specialCount < OdsTables.getIntValue(44, 2, 81);
    }

    public static int getTotalStored() {
        return totalStored.getValue();
    }
}
