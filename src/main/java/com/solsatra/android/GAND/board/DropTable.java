/*
 * Chooses resource drops, each a kind id from table 44 plus an amount, and applies, prices, saves
 * and loads them. The static ids, weights and totals arrays are filled together by rebuildTables,
 * which createRandom and createForCategory call on first use while ids is null; later calls reuse
 * them. createForCategory makes a weighted pick through searchIndex over cumulative weights, while
 * createRandom picks with equal chance among level-eligible ids. Instances keep kind and count in
 * SecureInt fields and spend, spawn or serialize them.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.secure.SecureInt;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DropTable {

    /**
     * A row index into table 44; apply, canAfford, getCost and the spawn methods all look the drop
     * up by this id.
     */
    public SecureInt kind = new SecureInt();
    public SecureInt count = new SecureInt();
    /**
     * One row per category 0 to 3; entry j is the running sum of the weights of ids[0] through
     * ids[j], so each row never decreases.
     */
    private static int[][] weights = new int[4][];
    /**
     * The final running sum of each weights row, used as the range bound for the random target in
     * createForCategory.
     */
    private static int[] totals = new int[4];
    /**
     * Null until rebuildTables runs; index-aligned with every row of weights.
     */
    private static int[] ids;
    private static ArrayList<Integer> candidateIds = new ArrayList();

    public DropTable(int kind, int count) {
        init(kind, count);
    }

    /**
     * Candidates are gathered in a fixed order: sources of building 41 first, then sources of
     * every other repeatable home-city building with body data, then each row below 114 whose
     * column 10 is 7, then ids 3 and 4. Duplicates are kept, so an id reached twice has its weight
     * counted twice.
     */
    public static void rebuildTables() {
        candidateIds.clear();
        ArrayList<GameEntity> entities = CityManager.getInstance().homeCity.buildings;
        addSourceIds(41, candidateIds);
        int size = entities.size();
        for (int i = 0; i < size; i++) {
            // The cast requires every home-city building to be a Unit.
            Unit unit = (Unit) entities.get(i);
            // Building 41 is skipped here because its ids were already added above.
            if (unit.isRepeatable() && unit.hasBodyData() && unit.entityId != 41) {
                addSourceIds(unit.entityId, candidateIds);
            }
        }
        for (int i = 0; i < 114; i++) {
            if (OdsTables.getIntValue(44, 10, i) == 7) {
                candidateIds.add(i);
            }
        }
        candidateIds.add(3);
        candidateIds.add(4);
        size = candidateIds.size();
        ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = candidateIds.get(i).intValue();
        }
        // Example: weights 5, 0 and 3 give the row 5, 5, 8 and a total of 8.
        for (int category = 0; category < 4; category++) {
            weights[category] = new int[ids.length];
            int[] weightTable = weights[category];
            int cumulative = 0;
            for (int j = 0; j < weights[category].length; j++) {
                int id = ids[j];
                int weight = 0;
                switch (category) {
                    case 0:
                        weight = OdsTables.getIntValue(44, 13, id);
                        break;
                    case 1:
                        weight = OdsTables.getIntValue(44, 16, id);
                        GameConfig cfg = GameConfig.getInstance();
                        JSONObject resources = cfg.config.optJSONObject("resources");
                        // For categories 1 and 3, the GameConfig resources entry named by the
                        // lowercased column 0 string can override the table weight; with no
                        // resources object or no entry, the table value stays.
                        if (resources != null) {
                            String key = OdsTables.getStringValue(44, 0, id);
                            JSONObject resObj = resources.optJSONObject(key.toLowerCase());
                            if (resObj != null) {
                                weight = resObj.optInt("accident_drop_weight", weight);
                            }
                        }
                        break;
                    case 2:
                        weight = OdsTables.getIntValue(44, 19, id);
                        break;
                    case 3:
                        weight = OdsTables.getIntValue(44, 28, id);
                        GameConfig cfg2 = GameConfig.getInstance();
                        JSONObject resources2 = cfg2.config.optJSONObject("resources");
                        if (resources2 != null) {
                            String key2 = OdsTables.getStringValue(44, 0, id);
                            JSONObject resObj2 = resources2.optJSONObject(key2.toLowerCase());
                            if (resObj2 != null) {
                                weight = resObj2.optInt("order_drop_weight", weight);
                            }
                        }
                        break;
                    default:
                        break;
                }
                weightTable[j] = cumulative + weight;
                cumulative = weightTable[j];
            }
            totals[category] = cumulative;
        }
    }

    /**
     * Only ids 6 to 74 whose required level in column 8 is at most the current level can be
     * picked, each with equal chance.
     */
    public static DropTable createRandom(float chance) {
        if (ids == null) {
            rebuildTables();
        }
        ArrayList<Integer> eligible = new ArrayList();
        int len = ids.length;
        for (int i = 0; i < len; i++) {
            int id = ids[i];
            if (id >= 6 && id < 75) {
                int level = Progression.getLevel();
                if (OdsTables.getIntValue(44, 8, id) <= level) {
                    eligible.add(id);
                }
            }
        }
        // The list size is passed as the upper bound of the index draw.
        int idx = MathUtil.randomIntInRange(0, eligible.size());
        int selectedId = eligible.get(idx);
        float minF = OdsTables.getFloatValue(44, 24, selectedId);
        float maxF = OdsTables.getFloatValue(44, 25, selectedId);
        float lootAmount = MathUtil.randomFloatInRange(minF, maxF);
        lootAmount *= chance;
        lootAmount *= 0.5f;
        // Capping at 1 means the count is never above 1. Example: a range draw of 3 with chance
        // 0.5 gives 3 × 0.5 × 0.5 = 0.75, which truncates to 0; with chance 1 it gives 1.5, which
        // is capped and becomes 1.
        float finalAmount = 1f < lootAmount ? 1f : lootAmount;
        return new DropTable(selectedId, (int) finalAmount);
    }

    // Binary search over a table of cumulative weights.
    private static int searchIndex(int start, int end, int[] table, float target) {

        // The midpoint is start + (end - start) / 2 + 0.5 truncated, which is the upper middle:
        // start 0 and end 3 give mid 2.
        while (end - start >= 2) {

            float offset = (float) (end - start);
            offset = offset / 2f;
            offset = offset + 0.5f;
            int mid = (int) (start + offset);

            // Moving start whenever table[mid] <= target steps past equal sums, so zero-weight
            // entries are never chosen. With table 5, 5, 8 and end 3, targets 0 to 4 return 0 and
            // targets 5 to 7 return 2. For example, target 5 narrows to start 1 and end 2, and
            // since table[1] is not above 5 and differs from table[2], the result is 2.
            if (table[mid] <= target) {
                start = mid;
            } else {
                end = mid;
            }
        }

        // Returns start when its sum already exceeds target, else end unless both bounds hold equal sums.
        if (table[start] > target) {
            return start;
        }
        if (table[start] != table[end]) {
            return end;
        }
        return start;
    }

    /**
     * Reads the nine recipe columns 72 to 80 of the building's row in table 0. Each value other
     * than -1 is a row in table 50, and that row's column 10 is the drop id added.
     */
    private static void addSourceIds(int buildingId, ArrayList<Integer> out) {
        for (int col = 72; col <= 80; col++) {
            int recipeIdx = OdsTables.getIntValue(0, col, buildingId);
            if (recipeIdx != -1) {
                out.add(OdsTables.getIntValue(50, 10, recipeIdx));
            }
        }
    }

    public static void applyTypeLayout(AnimatedSprite sprite, int resType) {
        // Hidden first, so any type outside 75 to 81 leaves the sprite hidden; types 78 to 80 use
        // animation 54, types 75 to 77 use 57, and type 81 uses 60.
        sprite.setActive(false);
        if (resType != 78 && resType != 79 && resType != 80) {
            if (resType != 75 && resType != 76 && resType != 77) {
                if (resType == 81) {
                    sprite.setActive(true);
                    sprite.resetAnim(60, -1);
                }
            } else {
                sprite.setActive(true);
                sprite.resetAnim(57, -1);
            }
        } else {
            sprite.setActive(true);
            sprite.resetAnim(54, -1);
        }
    }

    /**
     * category must be 0 to 3, because weights and totals have four rows. The amount is drawn
     * between the two columns just before the category's weight column.
     */
    public static DropTable createForCategory(int category) {
        if (ids == null) {
            rebuildTables();
        }
        int[] weightTable = weights[category];
        int target = MathUtil.randomIntInRange(0, totals[category]);
        int resultIdx = searchIndex(0, weightTable.length, weightTable, (float) target);

        // Example: category 2 weighs by column 19, so lo and hi come from columns 17 and 18.
        int minColumn = -1;
        switch (category) {
            case 0:
                minColumn = 13;
                break;
            case 1:
                minColumn = 16;
                break;
            case 2:
                minColumn = 19;
                break;
            case 3:
                minColumn = 28;
                break;
        }

        int id = ids[resultIdx];
        int lo = OdsTables.getIntValue(44, minColumn - 2, id);
        int hi = OdsTables.getIntValue(44, minColumn - 1, id);
        int amount = MathUtil.randomIntInRange(lo, hi + 1);
        return new DropTable(id, amount);
    }

    /**
     * Returns 1 when the current level is below the id's required level in column 8, and 0
     * otherwise.
     */
    public static int getRequiredLevelFlag(int dropId) {
        int requiredLevel = OdsTables.getIntValue(44, 8, dropId);
        return Progression.getLevel() < requiredLevel ? 1 : 0;
    }

    public static int getBaseAmount(int dropId) {
        return OdsTables.getIntValue(44, 6, dropId);
    }

    /**
     * Both this method and getCategory read only the low short of their column, 5 here and 10
     * there.
     */
    public static int getSlotCount(int dropId) {
        return OdsTables.getLowShort(44, 5, dropId);
    }

    public static int getCategory(int dropId) {
        return OdsTables.getLowShort(44, 10, dropId);
    }

    /**
     * Starts from column 9 and lets trade_price in the GameConfig resources entry for this id's
     * lowercased name replace it.
     */
    public static int getTradePrice(int dropId) {
        int price = OdsTables.getIntValue(44, 9, dropId);
        GameConfig cfg = GameConfig.getInstance();
        JSONObject resources = cfg.config.optJSONObject("resources");
        if (resources != null) {
            String key = OdsTables.getStringValue(44, 0, dropId);
            JSONObject resObj = resources.optJSONObject(key.toLowerCase());
            if (resObj != null) {
                price = resObj.optInt("trade_price", price);
            }
        }
        return price;
    }

    public static int getRecipeValue(int dropId) {
        return OdsTables.getIntValue(44, 22, dropId);
    }

    private void setKind(int k) {
        kind.setValue(k);
    }

    /**
     * True for categories 1 through 5; 0 and anything above 5 are rejected.
     */
    public static boolean isKindValid(int dropId) {
        int cat = getCategory(dropId);
        return cat > 0 && cat <= 5;
    }

    /**
     * For kind 3, event 143 with the count is reported to QuestManager before the collectable is
     * spawned; createOrder does the same.
     */
    public final Collectable createTrade(int flags, int param2, int param3) {
        int amt = count.getValue();
        int k = kind.getValue();
        if (k == 3) {
            QuestManager.getInstance().dispatchEvent(143, amt, 0, 0, 0);
        }
        return Collectable.spawnLanding(k, amt, flags, param2, param3);
    }

    public final int getCount() {
        return count.getValue();
    }

    public final void apply() {
        int amt = count.getValue();
        int k = kind.getValue();
        // applyResourceGain receives the negated count, so a positive count is taken from the
        // player and a negative one is given; event 143 fires only when kind 3 is being given.
        if (k == 3 && amt < 0) {
            QuestManager.getInstance().dispatchEvent(143, amt, 0, 0, 0);
        }
        Resources2.applyResourceGain(k, -amt);
        UpgradeMenu2.getInstance().onItemChanged(k);
    }

    public final boolean canAfford() {
        int current = Resources2.getResourceAmount(kind.getValue());
        return current >= count.getValue();
    }

    /**
     * Multiplies before halving with integer division: a price of 7 and a count of 3 give 21 / 2 =
     * 10.
     */
    public final int getCost() {
        int unitPrice = getTradePrice(kind.getValue());
        return unitPrice * count.getValue() / 2;
    }

    /**
     * Uses the same keys 27155 and 27156 as saveState; getInt is given the current kind as
     * fallback for kind and 0 for count.
     */
    public final void loadState(RecordStore store) {
        setKind(store.get(Integer.valueOf(27155)).getInt(kind.getValue()));
        setCount(store.get(Integer.valueOf(27156)).getInt(0));
    }

    public final void init(int k, int c) {
        setKind(k);
        setCount(c);
    }

    public final Collectable createOrder(int param1, int param2) {
        int amt = count.getValue();
        int k = kind.getValue();
        if (k == 3) {
            QuestManager.getInstance().dispatchEvent(143, amt, 0, 0, 0);
        }
        return Collectable.spawnAtSpot(k, amt, param1, param2);
    }

    public final RecordStore saveState() {
        RecordStore store = new RecordStore();
        store.put(27155, new Variant(kind.getValue()));
        store.put(27156, new Variant(count.getValue()));
        return store;
    }

    public final void setCount(int c) {
        count.setValue(c);
    }

    public final int getKind() {
        return kind.getValue();
    }
}
