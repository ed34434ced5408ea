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

/**
 * Static store of 114 resource amounts. init() must run before any other call, since the amounts
 * and listeners are null until then. Types 6 and above also count toward totalStored.
 */
public final class Resources2 {
    private static ArrayList<ResourceListener> listeners;
    private static int[] unlockSlots = new int[2];
    private static int specialCount = 0;
    private static SecureInt[] amounts = new SecureInt[114];
    private static SecureInt totalStored = new SecureInt();

    /**
     * Null and duplicate listeners are ignored.
     */
    public static void addListener(ResourceListener resourceListener) {
        if (resourceListener != null && !listeners.contains(resourceListener)) {
            listeners.add(resourceListener);
        }
    }

    /**
     * i is divided by 1000 in integer math first. Example: 16000 gives 16, and 16^-0.25 * 0.16 =
     * 0.08, which rounds up to 1. 10,000,000 gives 0.1 * 100 = 10. Below 1000 the product is NaN,
     * which casts to 0 and is raised to 1, so the result is always at least 1.
     */
    public static int getDiscountedRate(int i) {
        int ceil = (int) Math.ceil((float) Math.pow((double) (i / 1000), -0.25d) * (0.01f * ((float) (i / 1000))));
        if (ceil <= 0) {
            ceil = 1;
        }
        return ceil;
    }

    public static void applyResourceGain(int i, int i2) {
        applyResourceChange(i, i2, false);
    }

    /**
     * The old amount must be subtracted from totalStored before amounts[i] is overwritten,
     * otherwise the total drifts.
     */
    private static void storeResourceAmount(int i, int i2) {
        if (i >= 6) {
            totalStored.setValue(totalStored.getValue() - getResourceAmount(i));
            totalStored.setValue(totalStored.getValue() + i2);
        }
        amounts[i].setValue(i2);
        SaveManager.markDirty(2);
    }

    public static void addResourceSilently(int i, int i2) {
        addResourceInternal(i, i2, false);
    }

    /**
     * Clamps to the range 0 to the cap in table 44 column 2; a negative cap means no upper limit.
     * Listeners are not notified here.
     */
    public static void setResourceAmount(int i, int i2) {
        new StringBuilder("SetResourceAmount() - Invalid Resource type (").append(i).append(")");
        GLLib.debugAssert();
        if (i2 < 0) {
            i2 = 0;
        }
        int intValue = OdsTables.getIntValue(44, 2, i);
        if (intValue >= 0) {
            i2 = Math.min(i2, intValue);
        }
        storeResourceAmount(i, i2);
    }

    public static void setResourceAndNotify(int i, int i2) {
        setResourceAmount(i, i2);
        notifyListeners(i);
    }

    /**
     * Only i2 is used; it is compared with the current amount of resource 4.
     */
    public static boolean isWithinLimit(int i, int i2) {
        return i2 <= getResourceAmount(4);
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

    private static void notifyListeners(int i) {
        for (int i2 = 0; i2 < listeners.size(); i2++) {
            listeners.get(i2).onResourceChanged(i);
        }
    }

    public static int getResourceCap(int i) {
        return OdsTables.getIntValue(44, 4, i);
    }

    public static String getResourceName(int i) {
        return OdsTables.getStringValue(44, 0, i);
    }

    public static boolean isStorageFull(int i) {
        return getResourceAmount(5) >= OdsTables.getIntValue(44, 2, 5);
    }

    public static void setSpecialCount(int i) {
        specialCount = i;
    }

    /**
     * Returns one shared static array that the next call overwrites. Both slots are -1 unless
     * column 10 is 1, which sets slot 0 to 1, or 2 to 5, which fills slot 1.
     */
    public static int[] getUnlockSlots(int i) {
        for (int i2 = 0; i2 < 2; i2++) {
            unlockSlots[i2] = -1;
        }
        int intValue = OdsTables.getIntValue(44, 10, i);
        if (intValue == 1) {
            unlockSlots[0] = 1;
        }
        if (intValue >= 2 && intValue <= 5) {
            unlockSlots[1] = findUnlockIndex(i);
        }
        return unlockSlots;
    }

    /**
     * Only rows whose column 26 is 9 or 2 are searched, through columns 72 to 80 inclusive; -1 if
     * none refers to i.
     */
    public static int findUnlockIndex(int i) {
        for (int i2 = 0; i2 < 74; i2++) {
            int intValue = OdsTables.getIntValue(0, 26, i2);
            if (intValue == 9 || intValue == 2) {
                for (int i3 = 72; i3 <= 80; i3++) {
                    int intValue2 = OdsTables.getIntValue(0, i3, i2);
                    if (!(intValue2 == -1 || OdsTables.getIntValue(50, 10, intValue2) != i)) {
                        return i2;
                    }
                }
            }
        }
        return -1;
    }

    private static int getRawAmount(int i) {
        return amounts[i].getValue();
    }

    /**
     * Example: i = 1000 gives 0.08 * 1000^0.78, about 0.08 * 218.8 = 17.5, which rounds up to 18.
     */
    public static int computeXpRequirement(int i) {
        return (int) Math.ceil(((double) 8.0E-2f) * Math.pow((double) i, (double) 0.78f));
    }

    /**
     * z only suppresses the spend sounds for types 3 and 4; everything else runs either way.
     */
    public static void applyResourceChange(int i, int i2, boolean z) {
        addResourceInternal(i, i2, false);
        if (i2 < 0 && !z) {
            switch (i) {
                case 3:
                    SoundManager.playSound(16, GLLib.getScreenWidth() >> 1);
                    break;
                case 4:
                    SoundManager.playSound(28, GLLib.getScreenWidth() >> 1);
                    break;
            }
        }
        if (i == 1) {
            Progression instance = Progression.getInstance();
            int i3 = instance.population.getValue();
            // Reaching the capacity for population p raises it to p + 1, with one result screen
            // per step. Example: at 5, an amount covering the capacities for 5 and 6 ends at 7.
            if (i3 < 40) {
                int capacity = Progression.getCapacityForPopulation(i3);
                int i4 = i3;
                // Raise the population level as long as the amount reaches the next threshold.
                while (getResourceAmount(1) >= capacity && !Progression.isPopulationMax()) {
                    i4++;
                    ScreenManager.getInstance().openResultScreen(1, i4);
                    instance.setPopulation(i4);
                    instance.refreshUnlockedItems();
                    if (i3 >= 39) {
                        break;
                    }
                    capacity = Progression.getCapacityForPopulation(i4);
                    i3 = i4;
                }
            }
        } else if (i == 0) {
            // At level 99 with full XP this returns early, skipping listener notification,
            // achievements and notices.
            if (Progression.getLevel() == 99 && getResourceAmount(0) >= Progression.getLevelCost(99)) {
                return;
            }
            Progression instance3 = Progression.getInstance();
            if (i == 0) {
                int startLevel = Progression.getLevel();
                if (startLevel != 99) {
                    int remaining = getResourceAmount(0);
                    int levelCost = Progression.getLevelCost(startLevel);
                    int i4 = startLevel;
                    // Spend XP on level-ups while enough is left for the next level.
                    while (remaining >= levelCost && i4 != 99) {
                        int i5;
                        int rowCount;
                        i4++;
                        remaining -= levelCost;
                        levelCost = Progression.getLevelCost(i4);
                        Progression.setLevel(i4);
                        if (i4 == 99) {
                            remaining = Math.min(remaining, levelCost);
                        }
                        setResourceAndNotify(0, remaining);
                        ItemProgress.getInstance();
                        i5 = instance3.level.getValue();
                        rowCount = OdsTables.getRowCount(0);
                        int i6 = 0;
                        while (i6 < rowCount) {
                            int i7;
                            if (i5 == ItemProgress.getTimeCost(i6)) {
                                i7 = 1;
                            } else {
                                i7 = 0;
                            }
                            if (i7 != 0) {
                                ItemProgress.enable(i6);
                            }
                            i6++;
                        }
                        // Reaching level 10 opens the city dialog once per crossing.
                        if (instance3.level.getValue() == 10) {
                            CityManager.getInstance().currentCity.openDialog(true);
                        }
                        UpgradeMenu2.getInstance().onItemChanged(0);
                        QuestManager.getInstance().triggerEvent(234, instance3.level.getValue(), -1);
                        ScreenManager.getInstance().openResultScreen(0, instance3.level.getValue());
                        PointcutsManager instance2 = PointcutsManager.getInstance();
                        int newLevel = instance3.level.getValue();
                        if (instance2.canTrigger()) {
                            try {
                                JSONObject jSONObject = new JSONObject();
                                jSONObject.put("level", newLevel);
                                int error = PointcutsManager.trigger("level_up", jSONObject);
                                if (error != 0) {
                                    GLLib.debugLog("[PointcutsMgr] `TriggerLevelUpPointcut`. Can't trigger pointcut, error: " + error);
                                }
                            } catch (JSONException e) {
                                GLLib.debugLog("[PointcutsMgr] `TriggerLevelUpPointcut`: could not create json object");
                            }
                        }
                    }
                    // User info is sent once per call, and only if at least one level was gained.
                    if (Progression.getLevel() > startLevel) {
                        StatsReporter.sendUserInfo();
                    }
                }
            }
        }
        // Listeners hear only about non-zero changes.
        if (i2 != 0) {
            notifyListeners(i);
        }
        AchievementTracker instance4 = AchievementTracker.getInstance();
        if (i == 1) {
            int amount = getResourceAmount(1);
            instance4.setCount(10, amount);
            instance4.setCount(11, amount);
            instance4.setCount(12, amount);
            if (OnlineManager.isGoogleConnected()) {
                SocialBridge.setType(6);
                if (instance4.getSlot(12).getProgress() >= 78000) {
                    SocialBridge.sendMessage("CgkI0bqOzN0WEAIQBA");
                }
                if (instance4.getSlot(11).getProgress() >= 24000) {
                    SocialBridge.sendMessage("CgkI0bqOzN0WEAIQAw");
                }
                if (instance4.getSlot(10).getProgress() >= 7000) {
                    SocialBridge.sendMessage("CgkI0bqOzN0WEAIQAg");
                }
            }
        }
        // Positive gains of type 3 are sent to notice target 2, with the gain as the score.
        if (i == 3 && i2 > 0) {
            NoticeManager instance5 = NoticeManager.getInstance();
            TierEntry tierEntry = new TierEntry();
            tierEntry.score = i2;
            instance5.dispatchTo(2, tierEntry);
        }
    }

    /**
     * The boolean is never read. A negative total only hits the debug assert and is still stored.
     */
    private static void addResourceInternal(int i, int i2, boolean z) {
        if (GameConfig.debugLogging) {
            GLLib.debugLog("AddResourceAmountSilent: type = " + i + " amount = " + i2);
            GLLib.debugTrace();
        }
        new StringBuilder("AddResourceAmount() - Invalid Resource type (").append(i).append(")");
        GLLib.debugAssert();
        int newAmount = getRawAmount(i) + i2;
        if (newAmount < 0) {
            new StringBuilder("AddResourceAmount() - Amount of the resource ").append(i).append(" is negative (").append(newAmount).append(")");
            GLLib.debugAssert();
        }
        int intValue = OdsTables.getIntValue(44, 2, i);
        if (intValue >= 0) {
            newAmount = Math.min(newAmount, intValue);
        }
        if (i == 1 && newAmount > getResourceAmount(2)) {
            GLLib.debugAssert();
        }
        // At the last level XP cannot exceed that level's cost.
        if (i == 0 && Progression.getLevel() == 99) {
            newAmount = Math.min(newAmount, Progression.getLevelCost(99));
        } else if (i == 81 && i2 > 0) {
            specialCount += i2;
        }
        storeResourceAmount(i, newAmount);
        // The amount of resource 5 must be non-zero here; these divisions throw
        // ArithmeticException on zero.
        int fillPercent = (totalStored.getValue() * 100) / getResourceAmount(5);
        QuestManager.getInstance().triggerEvent(214, fillPercent, -1);
        QuestManager.getInstance().dispatchEvent(118, i, newAmount, 0, 0);
        QuestManager.getInstance().dispatchEvent(134, i, i2, 0, 0);
        QuestManager.getInstance().dispatchEvent(138, getResourceAmount(5) - totalStored.getValue(), i2, 0, 0);
        QuestManager.getInstance().triggerEvent(219, i, newAmount);
        // Integer division gives 0 until newAmount reaches the amount of resource 5.
        QuestManager.getInstance().triggerEvent(221, i, newAmount / getResourceAmount(5));
        QuestManager.getInstance().triggerEvent(228, totalStored.getValue(), newAmount);
        QuestManager.getInstance().triggerEvent(232, i, newAmount / getResourceAmount(5));
        // This fires on every change while resource 1 is at 250 or more, not only when the
        // threshold is crossed.
        if (i == 1 && newAmount >= 250) {
            CityManager.getInstance().homeCity.statusTracker.hideFromView();
        }
        StatusPanel findHeadquarters = CityManager.getInstance().homeCity.findHeadquarters();
        if (findHeadquarters != null) {
            findHeadquarters.firstFrame = true;
        }
    }

    /**
     * Replaces every SecureInt and the listener list, so registered listeners are dropped;
     * specialCount is not reset.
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

    /**
     * specialCount sums every positive gain of type 81, not its current amount.
     */
    public static boolean isSpecialBelowCap() {
        return specialCount < OdsTables.getIntValue(44, 2, 81);
    }

    public static int getTotalStored() {
        return totalStored.getValue();
    }
}
