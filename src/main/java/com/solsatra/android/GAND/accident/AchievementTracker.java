/*
 * Keeps one shared list of 33 milestones and feeds counts into them. Each milestone gets three
 * goals and three rewards read from OdsTables. Counts arrive through setCount, either directly or
 * through setGroupCounts, updateCountsByType and refreshCountForType, which map a group or type to
 * fixed slot ids. Each count also calls SaveManager.markDirty(5). loadSlots restores every
 * milestone from the record store and then reorders the achievements screen, and hasPending
 * reports whether any milestone can move to its next stage.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.CollectMilestone;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.Milestone;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.screen.AchievementsScreen;

import java.util.ArrayList;

public final class AchievementTracker {
    /**
     * Assigned only by createInstance, on the first getInstance call.
     */
    private static AchievementTracker instance = null;
    public ArrayList<Milestone> slots;
    
    /**
     * The first call builds every milestone, so all OdsTables reads happen at that moment.
     */
    public static AchievementTracker getInstance() {
        if (AchievementTracker.instance == null) {
            createInstance();
        }
        return AchievementTracker.instance;
    }
    
    /**
     * Only type 3 is handled: it sets milestone 28 to the number of type-3 buildings in the
     * current city. Any other type does nothing.
     */
    public static void refreshCountForType(final int n) {
        switch (n) {
            case 3: {
                final ArrayList<Unit> units = CityManager.getInstance().currentCity.getBuildingsOfType(3);
                getInstance().setCount(28, units.size());
                break;
            }
        }
    }
    
    private static synchronized void createInstance() {
        AchievementTracker.instance = new AchievementTracker();
    }
    
    /**
     * The list holds exactly 33 entries, so n outside 0..32 makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public final Milestone getSlot(final int n) {
        return this.slots.get(n);
    }
    
    /**
     * Goes through seedProgress rather than advance, which setCount uses; only the constructor
     * calls it.
     */
    private void setGoal(final int n, final int n2) {
        this.getSlot(n).seedProgress(n2);
    }
    
    /**
     * Row n, columns 0, 3 and 6, give the three stage goals. getRewards reads columns 2, 5 and 8
     * of the same row, so stage k pairs column 3k with column 3k+2.
     */
    private static int[] getGoals(final int n) {
        return new int[] { OdsTables.getIntValue(45, 0, n), OdsTables.getIntValue(45, 3, n), OdsTables.getIntValue(45, 6, n) };
    }
    
    private static int[] getRewards(final int n) {
        return new int[] { OdsTables.getIntValue(45, 2, n), OdsTables.getIntValue(45, 5, n), OdsTables.getIntValue(45, 8, n) };
    }
    
    /**
     * The insertion order sets the ids: 0-12 are plain, 13-24 are CollectMilestone, and 25-32 are
     * plain. getSlot indexes by position.
     */
    public AchievementTracker() {
        this.slots = new ArrayList<Milestone>();
        for (int i = 0; i < 13; ++i) {
            this.slots.add(new Milestone(i, getGoals(i), getRewards(i)));
        }
        for (int j = 13; j < 25; ++j) {
            this.slots.add(new CollectMilestone(j, getGoals(j), getRewards(j)));
        }
        for (int k = 25; k < 33; ++k) {
            this.slots.add(new Milestone(k, getGoals(k), getRewards(k)));
        }
        // Milestones 10, 11 and 12 all get the one value at column 1, row 1 of table 44. This runs
        // after the loops so that those slots exist.
        final int goal = OdsTables.getIntValue(44, 1, 1);
        this.setGoal(10, goal);
        this.setGoal(11, goal);
        this.setGoal(12, goal);
    }
    
    /**
     * Passes n2 to advance on slot n. Every call marks the save dirty, even when the value has not
     * changed.
     */
    public final void setCount(final int n, final int n2) {
        this.getSlot(n).advance(n2);
        SaveManager.markDirty(5);
    }
    
    /**
     * The count comes first and the group second. Group 0 feeds slots 13-16, group 1 feeds 17-20
     * and group 2 feeds 21-24, all with the same count n. A group of -1, or any other value,
     * changes nothing.
     */
    public final void setGroupCounts(final int n, final int n2) {
        if (n2 != -1) {
            switch (n2) {
                case 0: {
                    this.setCount(13, n);
                    this.setCount(14, n);
                    this.setCount(15, n);
                    this.setCount(16, n);
                    break;
                }
                case 1: {
                    this.setCount(17, n);
                    this.setCount(18, n);
                    this.setCount(19, n);
                    this.setCount(20, n);
                    break;
                }
                case 2: {
                    this.setCount(21, n);
                    this.setCount(22, n);
                    this.setCount(23, n);
                    this.setCount(24, n);
                    break;
                }
            }
        }
    }
    
    /**
     * Only type 8 is counted. Entity id 0 maps to slot 25, 1 to slot 27 and 2 to slot 26, so ids 1
     * and 2 cross over. Any other id returns before the city is scanned.
     */
    public final void updateCountsByType(final int n, final int n2) {
        if (n == 8) {
            int n3;
            switch (n2) {
                case 0: {
                    n3 = 25;
                    break;
                }
                case 1: {
                    n3 = 27;
                    break;
                }
                case 2: {
                    n3 = 26;
                    break;
                }
                default: {
                    return;
                }
            }
            final GameWorld currentCity = CityManager.getInstance().currentCity;
            final ArrayList<Unit> list = new ArrayList<Unit>();
            // The list only counts the active buildings whose entityId equals n2; its size is what
            // goes to setCount.
            for (int size = currentCity.buildings.size(), i = 0; i < size; ++i) {
                final Unit unit = (Unit)currentCity.buildings.get(i);
                if (unit.entityId == n2 && unit.isActive()) {
                    list.add(unit);
                }
            }
            this.setCount(n3, list.size());
        }
    }
    
    public final void loadSlots(final RecordStore recordStore) {
        for (int size = this.slots.size(), i = 0; i < size; ++i) {
            // Slot i reads the entry keyed i + 16100, so slot 0 uses 16100 and slot 32 uses 16132.
            this.getSlot(i).loadState(recordStore.get(Integer.valueOf(i + 16100)).getRecords());
        }
        // This runs after every slot is loaded, so the screen orders entries by the restored
        // state.
        AchievementsScreen.getInstance().moveReadyToFront();
    }
    
    public final boolean hasPending() {
        // Checks fixed ids 0..32 rather than slots.size(), and stops at the first milestone that
        // can advance.
        for (int i = 0; i < 33; ++i) {
            if (this.getSlot(i).canAdvanceStage()) {
                return true;
            }
        }
        return false;
    }
}
