/*
 * Keeps the player's progression state in one shared, lazily created instance: level and
 * population in SecureInt wrappers, a bit set of flags, a stage counter, two login flags and a
 * long running total. Most static accessors use the instance field directly, so init() or
 * getInstance() must run before they are called. Level costs and population thresholds come from
 * OdsTables, and a "population_levels" JSON array in GameConfig can override a threshold per
 * index. Resources2 drives level and population changes when resources 0 and 1 grow. Each
 * population change re-scans a 26-entry table and adds newly qualifying indices to
 * AccidentManager's enabled set.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.screen.InfoScreen;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.secure.SecureInt;

import org.json.JSONArray;

public final class Progression {
    /**
     * Null until init() or the first getInstance() call creates it; init() replaces any existing
     * instance.
     */
    private static Progression instance;
    public long accumulated;
    private int flags;
    private boolean googleLoggedIn;
    /**
     * Set to 1 by init(); Resources2 treats 99 as the final level.
     */
    SecureInt level = new SecureInt();
    /**
     * Set to 0 by init(); isPopulationMax() and Resources2 treat 40 as the top value.
     */
    SecureInt population = new SecureInt();
    /**
     * Starts at -1, so the first incrementStage() on a fresh instance yields 0.
     */
    private int stage = -1;
    private boolean facebookLoggedIn;

    public static void setFacebookLoggedIn(boolean loggedIn) {
        instance.facebookLoggedIn = loggedIn;
    }

    public static void setGoogleLoggedIn(boolean loggedIn) {
        instance.googleLoggedIn = loggedIn;
    }

    public static void setLevel(int i) {
        instance.level.setValue(i);
    }

    /**
     * The cost to finish level i is read at index i - 1, so level 1 uses index 0.
     */
    public static int getLevelCost(int i) {
        return OdsTables.getIntValue(21, 0, i - 1);
    }

    public static int getCapacityForPopulation(int i) {
        JSONArray populationLevels = GameConfig.getInstance().config.optJSONArray("population_levels");
        // The table value is the default; when the config array exists, optInt returns its entry
        // at i, or this default if that index is missing or not numeric.
        int intValue = OdsTables.getIntValue(23, 0, i);
        if (populationLevels != null) {
            return populationLevels.optInt(i, intValue);
        }
        return intValue;
    }

    /**
     * Linear scan of 74 rows in table 0, column 104; returns the first matching row, or -1 if none
     * match.
     */
    public static int findLevelIndex(int i) {
        for (int row = 0; row < 74; row++) {
            if (OdsTables.getIntValue(0, 104, row) == i) {
                return row;
            }
        }
        return -1;
    }

    public static void setPopulationAndRefresh(int i) {
        // Population must be stored before the refresh, because refreshUnlockedItems reads it
        // through getPopulationIndex().
        instance.setPopulation(i);
        instance.refreshUnlockedItems();
    }

    public static void setFlags(int i) {
        instance.flags = i;
    }

    private boolean hasFlag(int i) {
        return (this.flags & i) != 0;
    }

    public static void setStage(int i) {
        instance.stage = i;
    }

    /**
     * Bits are only ever OR-ed in here; setFlags is the only way to replace the whole set.
     */
    private void addFlag(int i, boolean z) {
        this.flags |= i;
    }

    /**
     * A fresh instance starts with level 1, population 0, no flags, stage -1 and both login flags
     * false.
     */
    public static void init() {
        instance = new Progression();
        setLevel(1);
        instance.setPopulation(0);
    }

    public static void incrementStage() {
        instance.stage++;
    }

    public static int getStage() {
        return getInstance().stage;
    }

    public static Progression getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public static int getLevel() {
        return instance.level.getValue();
    }

    // Sum of the costs of all completed levels plus the XP collected in the current one.
    public static int getTotalXp() {
        int total = 0;
        int level = 1;
        // Example: at level 3 this adds getLevelCost(1) and getLevelCost(2); at level 1 the loop
        // does not run and only the XP in resource 0 is returned.
        while (level < getLevel()) {
            total += getLevelCost(level);
            level++;
        }
        return Resources2.getResourceAmount(0) + total;
    }

    public static int getPopulation() {
        return instance.population.getValue();
    }

    public static boolean isPopulationMax() {
        // The same 40 limit stops the population loop in Resources2.applyResourceChange.
        return getPopulation() >= 40;
    }

    public static int getCurrentCapacity() {
        return getCapacityForPopulation(getPopulation());
    }

    public static int getFlags() {
        return instance.flags;
    }

    public static boolean hasFlagTwo() {
        return instance.hasFlag(2);
    }

    public static boolean hasFlagOne() {
        return instance.hasFlag(1);
    }

    public static boolean hasFlagFour() {
        return instance.hasFlag(4);
    }

    public static void setFlagTwo() {
        instance.addFlag(2, true);
    }

    public static void setFlagOne() {
        instance.addFlag(1, true);
    }

    public static void setFlagFour() {
        instance.addFlag(4, true);
    }

    public static boolean isFacebookLoggedIn() {
        return instance.facebookLoggedIn;
    }

    public static void onFacebookLogin() {
        // The reward is granted only on the first transition to logged in; later calls do nothing.
        if (!instance.facebookLoggedIn) {
            GLLib.debugLog("TessaDebug:On Login Facebook: wasn't logged in facebook");
            instance.facebookLoggedIn = true;
            // The reward's resource type and amount come from OdsTables ints 0 and 1.
            // applyResourceGain sends them through the full change path, including listeners and
            // quest events.
            int intValue = OdsTables.getTableInt(0);
            int intValue2 = OdsTables.getTableInt(1);
            Resources2.applyResourceGain(intValue, intValue2);
            // Save slots 0 and 2 are both marked dirty so that the flag and the new resource
            // amount are saved.
            SaveManager.markDirty(0);
            SaveManager.markDirty(2);
            InfoScreen.getInstance().onBack();
            StatsReporter.trackItemEventFull(0, 228933, 0, new DropTable(intValue, intValue2), 0, 0, 0, 0);
        }
    }

    /**
     * True while the view shows a friend's city rather than the player's home city.
     */
    public static boolean isVisitMode() {
        CityManager cities = CityManager.getInstance();
        return cities.currentCity != cities.homeCity;
    }

    public static boolean isGoogleLoggedIn() {
        return instance.googleLoggedIn;
    }

    public static void onGoogleLogin() {
        // Unlike onFacebookLogin, this only sets the flag and grants nothing.
        if (!instance.googleLoggedIn) {
            instance.googleLoggedIn = true;
        }
    }

    void setPopulation(int i) {
        this.population.setValue(i);
    }

    public final void addAccumulated(int i) {
        // The total is kept in a long, so many int additions can sum past the int range.
        this.accumulated = ((long) i) + this.accumulated;
    }

    public final int getPopulationIndex() {
        // Returns -1 at population 0, so refreshUnlockedItems cannot enable any entry until
        // population reaches 1.
        return this.population.getValue() - 1;
    }

    // Enables entries whose population requirement is met and whose required buildings are active in the current city.
    void refreshUnlockedItems() {
        int populationIndex = getPopulationIndex();
        AccidentManager instance = AccidentManager.getInstance();
        for (int i = 0; i < 26; i++) {
            // Indices already in the set are skipped, and nothing is removed here, so an enabled
            // entry stays enabled.
            if (!instance.enabledIndices.contains(i)) {
                // Column 5 holds the population index an entry needs, and -1 means this method
                // never enables it. Example: a requirement of 2 is met once population is 3 (index
                // 2).
                int intValue = OdsTables.getIntValue(37, 5, i);
                if (!(intValue == -1 || intValue > populationIndex)) {
                    GameWorld gameWorld = CityManager.getInstance().currentCity;
                    boolean requirementsMet = true;
                    // In column 3, -1 means no building is required; otherwise an active building
                    // with that entityId must exist in the current city.
                    int intValue2 = OdsTables.getIntValue(37, 3, i);
                    if (intValue2 != -1) {
                        Unit found = null;
                        int size = gameWorld.buildings.size();
                        for (int j = 0; j < size; j++) {
                            Unit unit = (Unit) gameWorld.buildings.get(j);
                            if (unit.entityId == intValue2 && unit.isActive()) {
                                found = unit;
                                break;
                            }
                        }
                        if (found == null) {
                            requirementsMet = false;
                        }
                    }
                    if (requirementsMet) {
                        // In column 4, -1 means no check; otherwise some active building's
                        // computeMask(26) must equal the stored value.
                        int intValue3 = OdsTables.getIntValue(37, 4, i);
                        if (intValue3 != -1) {
                            boolean hasMatch = false;
                            int size = gameWorld.buildings.size();
                            for (int j = 0; j < size; j++) {
                                Unit unit2 = (Unit) gameWorld.buildings.get(j);
                                if (unit2.computeMask(26) == intValue3 && unit2.isActive()) {
                                    hasMatch = true;
                                    break;
                                }
                            }
                            if (!hasMatch) {
                                requirementsMet = false;
                            }
                        }
                    }
                    if (requirementsMet) {
                        // Only entries that pass every check are added, and the index is boxed so
                        // the set holds Integer values.
                        instance.enabledIndices.add(Integer.valueOf(i));
                    }
                }
            }
        }
    }
}
