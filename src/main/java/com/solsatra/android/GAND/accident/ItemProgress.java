/*
 * Keeps per-item state in levelStats, a map from item id to a small map of integer slots, and
 * stores all of it as one byte blob under record key 22125. Slot 0 is 1 when active and 0 when
 * not; slots 3 and 4 use -1 for no limit and no expiry. Each setter writes one slot and then marks
 * save group 3 dirty, so the change is written by save(); load() reads the same layout back. The
 * getters and setters call get on the inner map directly, so they expect the item id and the slot
 * to be present already.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.sns.GameConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItemProgress {
    /**
     * Outer key is the item id, inner key is the slot number; it is filled by load() and read or
     * written by every accessor below.
     */
    public static HashMap<Integer, HashMap<Integer, Integer>> levelStats = new HashMap<>();
    private static ItemProgress instance = null;

    /**
     * Looks up the item's column in table 0, row 104, then scans table 22 from the current level
     * up to row 99 and returns the first row + 1 whose value exceeds amount. For example, at level
     * 5, if row 7 is the first row above amount, the result is 8. A negative column, or no
     * matching row, returns the current level unchanged.
     */
    public static int getRequiredLevel(int itemId, int amount) {
        int nextLvl = Progression.getLevel();
        int itemTableIndex = OdsTables.getIntValue(0, 104, itemId);
        if (itemTableIndex >= 0) {
            for (int i = nextLvl; i < 100; i++) {
                if (OdsTables.getIntValue(22, i, itemTableIndex) > amount) {
                    return i + 1;
                }
            }
        }
        return nextLvl;
    }

    public static List<Integer> getAvailableLevels(int productId) {
        List<Integer> availableLevels = new ArrayList<>();
        for (int i = 0; i < 74; i++) {
            // Checks ids 0 to 73 and keeps those whose slot 2 is above zero. Every one of these
            // ids must already be in levelStats with slot 2 set.
            if (levelStats.get(i).get(2).intValue() > 0) {
                availableLevels.add(new Integer(i));
            }
        }
        return availableLevels;
    }

    /**
     * Reads column index of table 0, row 24; getTimeCost reads row 41 the same way.
     */
    public static int getCoinCost(int index) {
        return OdsTables.getIntValue(0, 24, index);
    }

    public static int getTimeCost(int index) {
        return OdsTables.getIntValue(0, 41, index);
    }

    public static void disable(int itemId) {
        // After this, slot 4 is -1, so hasExpiry returns false for this item.
        levelStats.get(Integer.valueOf(itemId)).put(new Integer(4), new Integer(-1));
        SaveManager.markDirty(3);
    }

    static void enable(int itemId) {
        // Writes 0 into slot 1 and marks the same save group dirty as the other setters.
        levelStats.get(Integer.valueOf(itemId)).put(new Integer(1), new Integer(0));
        SaveManager.markDirty(3);
    }

    public final void setInactive(int itemId) {
        levelStats.get(Integer.valueOf(itemId)).put(new Integer(0), new Integer(0));
        SaveManager.markDirty(3);
    }

    public final void setActive(int itemId) {
        levelStats.get(Integer.valueOf(itemId)).put(new Integer(0), new Integer(1));
        SaveManager.markDirty(3);
    }

    public static boolean isActive(int itemId) {
        return levelStats.get(Integer.valueOf(itemId)).get(new Integer(0)).intValue() == 1;
    }

    public static boolean hasLimit(int itemId) {
        return levelStats.get(Integer.valueOf(itemId)).get(new Integer(3)).intValue() != -1;
    }

    public static boolean hasExpiry(int itemId) {
        return levelStats.get(Integer.valueOf(itemId)).get(new Integer(4)).intValue() != -1;
    }

    /**
     * True only when the stadium config gives a population threshold for this id (not -1) and
     * resource 1 is still below it.
     */
    public static boolean isTimeReady(int itemId) {
        int neededPopulation = GameConfig.getInstance().getStadiumPopulationToUnlock(itemId);
        return neededPopulation != -1 && Resources2.getResourceAmount(1) < neededPopulation;
    }

    /**
     * Inner maps with size 0 write only the size and no key. load() reads the key only when the
     * size is positive, so the two stay in step.
     */
    public static void save(RecordStore store) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        // Layout: entry count, then per entry its size, key and the key/value pairs
        try {
            dataStream.writeInt(levelStats.size());

            for (final Map.Entry<Integer, HashMap<Integer, Integer>> entry : levelStats.entrySet()) {
                int size = entry.getValue().size();
                dataStream.writeInt(size);
                if (size > 0) {
                    dataStream.writeInt(entry.getKey());
                    for (final Map.Entry<Integer, Integer> innerEntry : entry.getValue().entrySet()) {
                        dataStream.writeInt(innerEntry.getKey());
                        dataStream.writeInt(innerEntry.getValue());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The blob is stored even if writing stopped early on an exception, so a partial stream
        // can be saved.
        store.put(22125, new Variant(byteStream.toByteArray()));
    }

    /**
     * Entries read here are put into the existing levelStats without clearing it first, so ids
     * that are not in the blob keep their current maps.
     */
    public static void load(RecordStore store) {
        Variant variant = store.get(Integer.valueOf(22125));
        ByteArrayInputStream byteStream = new ByteArrayInputStream(variant.getBytes());
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            // Reading stops at the first exception, and any entries already read stay in the map.
            int outerSize = dataStream.readInt();

            for (int outerIndex = 0; outerIndex < outerSize; outerIndex++) {
                int innerSize = dataStream.readInt();
                if (innerSize > 0) {
                    HashMap<Integer, Integer> innerMap = new HashMap<>();
                    int key = dataStream.readInt();
                    int index = 0;

                    while (index < innerSize) {
                        int entryKey = dataStream.readInt();
                        int entryValue = dataStream.readInt();
                        innerMap.put(entryKey, entryValue);
                        index++;
                    }

                    levelStats.put(key, innerMap);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so that two threads calling getInstance together cannot both see null and
     * create two instances.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new ItemProgress();
        }
    }

    public static ItemProgress getInstance() {
        createInstance();
        return instance;
    }
}
