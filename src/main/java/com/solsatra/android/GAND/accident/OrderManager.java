/*
 * Keeps the city's building orders: four slot pools, indexed by a building's mask 19 plus one,
 * hold the buildings that may receive an order, and orders are attached to them as RewardSlot
 * controllers. The two phase methods fill every pool once, lazily building the building-to-orders
 * table first. After both phases have run, tickBuilding refills a pool when buildings change and
 * retries the orders parked in pendingOrders. pickOrderId chooses each order id from the
 * building's table row, filtered by spawn counts, level, recent completions and orders already
 * placed, or from a POI row every N completions. Every state change calls
 * SaveManager.markDirty(11), and saveState and loadState mirror each other's record keys.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.rewards.OrderSlotPool;
import com.solsatra.android.GAND.order.PendingOrder;
import com.solsatra.android.GAND.rewards.RewardPanel;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All state is static and shared by every caller, so the pools, the table and the order lists
 * exist once per process.
 */
public final class OrderManager {
    /**
     * Set by runPhaseOne and restored by loadState; tickBuilding and the saving of multipliers
     * both need it and phaseZeroDone to be true.
     */
    private static boolean phaseOneDone;
    private static boolean phaseZeroDone;
    /**
     * Next write position in the recentOrders ring, cycling through 0, 1 and 2.
     */
    private static int recentIndex = 0;
    /**
     * Maps a building entityId to its row in orderTable; stays null until initSlots runs.
     */
    public static HashMap<Integer, Integer> buildingToIndex;
    /**
     * Completions counted since the last rare item; rollRareItem resets it to 0.
     */
    private static int completedSinceRare;
    /**
     * Completions counted since the last POI order; pickOrderId resets it to 0 when it equals
     * table int 39.
     */
    private static int completedSincePoiOrder;
    public static int[][] orderTable;
    /**
     * Four pools indexed by getSlotIndex, so the building masks they serve must fall in -1..2.
     */
    private static OrderSlotPool[] slotPools = new OrderSlotPool[4];
    private static int[] recentOrders = new int[3];
    /**
     * Because this is a list, the same id can appear more than once, and unmarkPlaced removes only
     * one occurrence.
     */
    private static ArrayList<Integer> placedOrders = new ArrayList<>();
    private static ArrayList<PendingOrder> pendingOrders = new ArrayList<>();

    /**
     * Unlike the RewardSlot paths, this does not call markPlaced for the order.
     */
    private static void placeRewardPanel(BattleScene building, int orderId) {
        RewardPanel panel = new RewardPanel(building);
        panel.recalculateRewards(orderId);
        panel.refreshState();
    }

    /**
     * Scans newest-first and compares the table 43 column 13 value of each pending order id with
     * orderType; returns the building id of the latest match, or -1.
     */
    public static int findPendingValue(int orderType) {
        for (int j = pendingOrders.size() - 1; j >= 0; j--) {
            if (OdsTables.getIntValue(43, 13, pendingOrders.get(j).orderId) == orderType) {
                return pendingOrders.get(j).buildingId;
            }
        }
        return -1;
    }

    /**
     * Lazily builds the pools and table, then for each pool attaches kind-1 orders while
     * canAddOrder(1) allows, picking each id for the building returned by reward.getOrder().
     */
    public static void runPhaseOne() {
        if (slotPools[0] == null) {
            initSlots();
        }
        for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
            OrderSlotPool slot = slotPools[slotIndex];
            while (slot.canAddOrder(1)) {
                BattleScene building = slot.pickOrder(1);
                RewardSlot reward = new RewardSlot(building);
                int type = pickOrderId(reward.getOrder());
                reward.recalculateRewards(type);
                reward.refreshState();
                markPlaced(type);
            }
        }
        phaseOneDone = true;
        SaveManager.markDirty(11);
    }

    /**
     * Same as runPhaseOne, but for kind 0.
     */
    public static void runPhaseZero() {
        if (slotPools[0] == null) {
            initSlots();
        }
        for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
            OrderSlotPool slot = slotPools[slotIndex];
            while (slot.canAddOrder(0)) {
                BattleScene building = slot.pickOrder(0);
                RewardSlot reward = new RewardSlot(building);
                int type = pickOrderId(reward.getOrder());
                reward.recalculateRewards(type);
                reward.refreshState();
                markPlaced(type);
            }
        }
        phaseZeroDone = true;
        SaveManager.markDirty(11);
    }

    /**
     * An order passes only if three things hold: its table 40 columns 3..5 do not exceed
     * GameWorld.spawnCounts[0..2]; the highest of the table 44 column 8 levels for its three
     * linked ids and its own column 6 level does not exceed the player level; and it is neither
     * recent nor placed.
     */
    private static boolean canPlaceOrder(int type) {
        for (int j = 0; j < 3; j++) {
            if (OdsTables.getIntValue(40, j + 3, type) > GameWorld.spawnCounts[j]) {
                return false;
            }
        }
        int firstLevel = OdsTables.getIntValue(44, 8, OdsTables.getIntValue(40, 0, type));
        int maxLevel = Math.max(OdsTables.getIntValue(44, 8, OdsTables.getIntValue(40, 1, type)), firstLevel);
        // Example: linked levels 2, 5 and 3 with an own level of 4 give a maximum of 5, so a
        // player at level 4 is refused.
        if (Math.max(Math.max(OdsTables.getIntValue(44, 8, OdsTables.getIntValue(40, 2, type)), maxLevel), OdsTables.getIntValue(40, 6, type)) > Progression.getLevel()) {
            return false;
        }
        // recently completed orders are not offered again
        for (int j = recentOrders.length - 1; j >= 0; j--) {
            if (recentOrders[j] == type) {
                return false;
            }
        }
        return !placedOrders.contains(type);
    }

    /**
     * Phase one runs before phase zero, the same order loadState uses.
     */
    public static void resumeOrders() {
        runPhaseOne();
        runPhaseZero();
    }

    /**
     * The first pass prefers a building of that id with no controller; the second accepts any
     * building whose controller is not already a RewardPanel. Returns false when neither exists,
     * so tickBuilding keeps the order pending.
     */
    public static boolean tryPlaceOrder(int orderId, int buildingId) {
        ArrayList<Unit> units = CityManager.getInstance().homeCity.findBuildingsById(buildingId);
        int size = units.size();
        for (int i = 0; i < size; i++) {
            BattleScene building = (BattleScene) units.get(i);
            if (!building.hasController()) {
                placeRewardPanel(building, orderId);
                return true;
            }
        }
        for (int i = 0; i < size; i++) {
            BattleScene building2 = (BattleScene) units.get(i);
            if (!(building2.controller instanceof RewardPanel)) {
                placeRewardPanel(building2, orderId);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the building into the pool's slots0 ring when mask 26 is 0, otherwise into slots1,
     * then advances that counter with wrap-around.
     */
    public static void enqueueOrder(BattleScene building) {
        OrderSlotPool queue = slotPools[getSlotIndex(building)];
        if (building.computeMask(26) == 0) {
            // Zero-length rings are skipped, because indexing them would throw.
            if (queue.slots0.length != 0) {
                queue.slots0[queue.slotCount0] = building;
                // Example with length 3: a count of 2 writes index 2 and then resets to 0, so the
                // next write overwrites the oldest entry.
                if (queue.slotCount0 < queue.slots0.length - 1) {
                    queue.slotCount0++;
                } else {
                    queue.slotCount0 = 0;
                }
            }
        } else if (queue.slots1.length != 0) {
            queue.slots1[queue.slotCount1] = building;
            if (queue.slotCount1 < queue.slots1.length - 1) {
                queue.slotCount1++;
            } else {
                queue.slotCount1 = 0;
            }
        }
    }

    public static void unmarkPlaced(int orderId) {
        // Boxing selects remove(Object), which drops the id value; remove(int) would drop by list
        // index instead.
        placedOrders.remove(Integer.valueOf(orderId));
    }

    public static int getSlotIndex(Unit building) {
        // Mask -1 maps to pool 0 and mask 2 to pool 3; any value outside that range indexes past
        // the four pools.
        return building.computeMask(19) + 1;
    }

    /**
     * Reads 50 rows of table 41: column 0 is the building id, column 1 is the order count, and the
     * order ids follow from column 2. For example, a count of 3 reads columns 2, 3 and 4.
     */
    private static void initSlots() {
        for (int i = 0; i < 4; i++) {
            slotPools[i] = new OrderSlotPool(i);
        }
        buildingToIndex = new HashMap<>(50);
        orderTable = new int[50][];
        for (int row = 0; row < 50; row++) {
            buildingToIndex.put(OdsTables.getIntValue(41, 0, row), row);
            int orderCount = OdsTables.getIntValue(41, 1, row);
            orderTable[row] = new int[orderCount];
            for (int j = 0; j < orderCount; j++) {
                orderTable[row][j] = OdsTables.getIntValue(41, j + 2, row);
            }
            OdsTables.getIntValue(41, 0, row);
        }
    }

    /**
     * Does nothing until both phases have run.
     */
    public static void tickBuilding(int progress, Unit building) {
        if (!phaseOneDone || !phaseZeroDone) {
            return;
        }
        OrderSlotPool queue = slotPools[getSlotIndex(building)];
        boolean refreshed = true;
        // Progress 0 recounts the tier-filtered buildings of type 0; progress 1 and 8 share the
        // pool's kind-1 count, adding types 1 and 8 together.
        if (progress == 0) {
            queue.available0 = queue.filterByTier(CityManager.getInstance().currentCity.getBuildingsOfType(0)).size();
            queue.refreshSlots0();
        } else if (progress == 1 || progress == 8) {
            queue.available1 = queue.filterByTier(CityManager.getInstance().currentCity.getBuildingsOfType(1)).size() + queue.filterByTier(CityManager.getInstance().currentCity.getBuildingsOfType(8)).size();
            queue.refreshSlots1();
        } else {
            // Any other progress places no new order but still retries the pending list below.
            refreshed = false;
        }
        // The progress value itself is passed as the kind, so for progress 8 the pool is asked
        // with kind 8.
        if (refreshed && queue.canAddOrder(progress)) {
            BattleScene building2 = queue.pickOrder(progress);
            RewardSlot reward = new RewardSlot(building2);
            int pickOrderId = pickOrderId(building2);
            reward.recalculateRewards(pickOrderId);
            reward.refreshState();
            markPlaced(pickOrderId);
        }
        // pending orders are retried on every tick
        for (int index = pendingOrders.size() - 1; index >= 0; index--) {
            PendingOrder pendingOrder = pendingOrders.get(index);
            if (tryPlaceOrder(pendingOrder.orderId, pendingOrder.buildingId)) {
                pendingOrders.remove(index);
                SaveManager.markDirty(11);
            }
        }
    }

    /**
     * Hands out a building from the pool that serves this building's mask.
     */
    public static BattleScene getQueued(int kind, BattleScene building) {
        return slotPools[getSlotIndex(building)].pickOrder(kind);
    }

    public static boolean hasQueued(int kind, BattleScene building) {
        return slotPools[getSlotIndex(building)].canAddOrder(kind);
    }

    /**
     * The phases run before the pending list is read, so the pools are filled first, and restored
     * pending orders are added after any already in the list.
     */
    public static void loadState(RecordStore data) {
        phaseOneDone = data.get(20114).getBoolean(false);
        phaseZeroDone = data.get(20115).getBoolean(false);
        completedSinceRare = data.get(20116).getInt(0);
        completedSincePoiOrder = data.get(20117).getInt(0);
        runPhaseOne();
        runPhaseZero();
        int pendingCount = data.get(20118).getInt(0);
        for (int i = 0; i < pendingCount; i++) {
            PendingOrder pendingOrder = new PendingOrder();
            // Pending order i is stored as a nested record under key 20119 + i.
            RecordStore nested = data.get(i + 20119).getRecords();
            pendingOrder.orderId = nested.get(22140).getInt(0);
            pendingOrder.buildingId = nested.get(23147).getInt(0);
            pendingOrders.add(pendingOrder);
        }
        if (phaseOneDone && phaseZeroDone) {
            for (int i = 0; i < 4; i++) {
                // Pool i's multiplier is read from key 21119 + i, with 1.0 passed as the default.
                slotPools[i].rewardMultiplier = data.get(i + 21119).getRecords().get(23146).getFloat(1.0f);
            }
        }
    }

    /**
     * Unboxing with intValue throws NullPointerException if the entityId has no table row, so
     * initSlots must have run and covered that building.
     */
    private static ArrayList<Integer> getAvailableOrders(BattleScene building) {
        ArrayList<Integer> orders = new ArrayList<>();
        int row = buildingToIndex.get(building.entityId).intValue();
        for (int j = 0; j < orderTable[row].length; j++) {
            if (canPlaceOrder(orderTable[row][j])) {
                orders.add(Integer.valueOf(orderTable[row][j]));
            }
        }
        return orders;
    }

    /**
     * Checks only the column 6 level; spawn counts, recent completions and placed orders are not
     * considered here.
     */
    private static ArrayList<Integer> filterAffordable(int[] orderIds) {
        ArrayList<Integer> result = new ArrayList<>();
        int level = Progression.getLevel();
        for (int k : orderIds) {
            if (OdsTables.getIntValue(40, 6, k) <= level) {
                result.add(Integer.valueOf(k));
            }
        }
        return result;
    }

    private static int randomPlaceholderOrder() {
        // Returns table int 14 plus a random offset drawn from 0 up to table int 15.
        return OdsTables.getTableInt(14) + MathUtil.randomIntInRange(0, OdsTables.getTableInt(15));
    }

    /**
     * Mirrors loadState key for key; multipliers are written only once both phases are done.
     */
    public static void saveState(RecordStore data) {
        data.put(20114, new Variant(phaseOneDone));
        data.put(20115, new Variant(phaseZeroDone));
        data.put(20116, new Variant(completedSinceRare));
        data.put(20117, new Variant(completedSincePoiOrder));
        int size = pendingOrders.size();
        data.put(20118, new Variant(size));
        for (int index = 0; index < size; index++) {
            PendingOrder pendingOrder = pendingOrders.get(index);
            RecordStore nested = new RecordStore();
            nested.put(22140, new Variant(pendingOrder.orderId));
            nested.put(23147, new Variant(pendingOrder.buildingId));
            data.put(index + 20119, new Variant(nested));
        }
        if (phaseOneDone && phaseZeroDone) {
            for (int i = 0; i < 4; i++) {
                RecordStore nested = new RecordStore();
                nested.put(23146, new Variant(slotPools[i].rewardMultiplier));
                data.put(i + 21119, new Variant(nested));
            }
        }
    }

    /**
     * The POI branch runs only on exact equality with table int 39. It takes the faction index
     * from GameWorld, finds a type-9 building with that mask 19 and a mask 21 equal to that
     * faction's spawn count, and picks from its row instead of the given building's row.
     */
    public static int pickOrderId(BattleScene building) {
        if (completedSincePoiOrder == OdsTables.getTableInt(39)) {
            completedSincePoiOrder = 0;
            SaveManager.markDirty(11);
            int leastUsedSlot = GameWorld.pickMostSpawnedFaction();
            // The counter is now 0, so the recursive call takes the normal path. Example: with a
            // threshold of 5, a count of 5 resets to 0, and 0 != 5 skips this branch.
            if (GameWorld.spawnCounts[leastUsedSlot] == 0) {
                return pickOrderId(building);
            }
            GameWorld world = CityManager.getInstance().homeCity;
            int tier = GameWorld.spawnCounts[leastUsedSlot];
            ArrayList<Unit> entities = world.getBuildingsOfType(9);
            Unit found = null;
            // Searches from the end, so the last matching POI in the list wins.
            for (int i = entities.size() - 1; i >= 0; i--) {
                Unit building2 = entities.get(i);
                if (building2.computeMask(19) == leastUsedSlot && building2.computeMask(21) == tier) {
                    found = building2;
                    break;
                }
            }
            // With no match, the loops only log diagnostics about unconstructed matches and spawn
            // counts before falling back to the placeholder range.
            if (found == null) {
                GLLib.log("Cold not find POI with mood = " + leastUsedSlot + " and tier = " + tier);
                int buildingCount = world.buildings.size();
                for (int i = 0; i < buildingCount; i++) {
                    Unit building3 = (Unit) world.buildings.get(i);
                    if (building3.computeMask(19) == leastUsedSlot && building3.computeMask(21) == tier && !building3.isActive()) {
                        GLLib.log("Recheck: building exist, but this building isnt constructed!");
                    }
                }
                for (int mood = 0; mood < 3; mood++) {
                    GLLib.log("Mood " + mood + " have value " + GameWorld.spawnCounts[mood]);
                }
                return randomPlaceholderOrder();
            }
            int row = buildingToIndex.get(found.entityId).intValue();
            ArrayList<Integer> affordable = filterAffordable(orderTable[row]);
            if (affordable.size() == 0) {
                return randomPlaceholderOrder();
            }
            return affordable.get(MathUtil.randomIntInRange(0, affordable.size())).intValue();
        }
        // Normal path: a random choice among the building's orders that pass canPlaceOrder, or a
        // placeholder order when none pass.
        ArrayList<Integer> availableOrders = getAvailableOrders(building);
        int size = availableOrders.size();
        if (size == 0) {
            GLLib.log("There is no available orders. BuildingID = " + building.entityId);
            GLLib.log("Get order from placeholder pool...");
            return randomPlaceholderOrder();
        }
        return availableOrders.get(MathUtil.randomIntInRange(0, size)).intValue();
    }

    /**
     * Advances both counters used by rollRareItem and the POI branch, and records the id so
     * canPlaceOrder skips it.
     */
    public static void recordCompleted(int completedItem) {
        completedSinceRare++;
        completedSincePoiOrder++;
        // ring buffer of the last completed orders
        recentOrders[recentIndex] = completedItem;
        // Example: completing a, b, c and then d leaves the ring as d, b, c with recentIndex at 1.
        if (recentIndex < recentOrders.length - 1) {
            recentIndex++;
        } else {
            recentIndex = 0;
        }
        SaveManager.markDirty(11);
    }

    /**
     * Returns the building id of the newest pending entry with exactly this order id, or -1.
     */
    public static int getPendingValue(int completedOrderId) {
        for (int j = pendingOrders.size() - 1; j >= 0; j--) {
            if (pendingOrders.get(j).orderId == completedOrderId) {
                return pendingOrders.get(j).buildingId;
            }
        }
        return -1;
    }

    /**
     * Saved by the next saveState; tickBuilding retries it until tryPlaceOrder succeeds.
     */
    public static void addPending(PendingOrder order) {
        pendingOrders.add(order);
        SaveManager.markDirty(11);
    }

    /**
     * Index 0 maps to phase zero and 1 to phase one; any other index reports false.
     */
    public static boolean isPhaseDone(int index) {
        switch (index) {
            case 0:
                return phaseZeroDone;
            case 1:
                return phaseOneDone;
            default:
                return false;
        }
    }

    /**
     * Scans the buildings circularly after the current slot's building and claims the first
     * matching controller; the scan stops on returning to the start. Example with size 4 and
     * current at 2: it checks 3, wraps, then checks 0 and 1.
     */
    public static void moveForward(RewardSlot current) {
        ArrayList<BattleScene> factories = CityManager.getInstance().homeCity.getBattleScenes();
        int size = factories.size();
        int indexOfEntry = indexOfController(factories, current);
        for (int i = indexOfEntry + 1; i != indexOfEntry; i++) {
            if (i == size) {
                // When the current slot is not on any building, the scan covers 0 to size-1 once
                // and stops without wrapping.
                if (indexOfEntry == -1) {
                    return;
                }
                // Setting -1 lets the loop's i++ restart the scan at 0.
                i = -1;
            } else if (tryFocus(factories.get(i), current)) {
                return;
            }
        }
    }

    private static int indexOfController(ArrayList<BattleScene> buildings, RewardSlot rewardSlot) {
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            BattleScene building = buildings.get(i);
            // Compares references, so only this exact slot instance matches.
            if (building.controller != null && building.controller == rewardSlot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the building's controller only if the building is not busy and the controller has the
     * same kind and is ready, not awaiting a reply and playable.
     */
    private static boolean tryFocus(BattleScene building, RewardSlot rewardSlot) {
        boolean focused = false;
        if (!building.isBusy()) {
            RewardSlot controller = building.controller;
            if (controller != null && controller.getKind() == rewardSlot.getKind() && controller.isReady() && !controller.awaitingReply && controller.isPlayable()) {
                controller.claim();
                focused = true;
            }
        }
        return focused;
    }

    /**
     * Uses the same slot-plus-one shift as getSlotIndex, so slot must be -1..2; the amount
     * accumulates onto the pool's multiplier.
     */
    public static void addProgress(float amount, int slot) {
        slotPools[slot + 1].rewardMultiplier += amount;
        SaveManager.markDirty(11);
    }

    public static float getTypeMultiplier(int slot) {
        return slotPools[slot + 1].rewardMultiplier;
    }

    /**
     * Mirror of moveForward that scans downwards. When the slot is not found, the start is set to
     * size, so the scan covers size-1 down to 0 and stops at -1.
     */
    public static void moveBackward(RewardSlot building) {
        ArrayList<BattleScene> collectedBuildings = CityManager.getInstance().homeCity.getBattleScenes();
        int size = collectedBuildings.size();
        int indexOfEntry = indexOfController(collectedBuildings, building);
        if (indexOfEntry == -1) {
            indexOfEntry = size;
        }
        for (int i = indexOfEntry - 1; i != indexOfEntry; i--) {
            if (i == -1) {
                if (indexOfEntry == size) {
                    return;
                }
                // Setting size lets the loop's i-- resume at the last element. Example with size 4
                // and current at 1: it checks 0, wraps, then checks 3 and 2.
                i = size;
            } else if (tryFocus(collectedBuildings.get(i), building)) {
                return;
            }
        }
    }

    public static void placeFirstOrder(int buildingId, int orderId) {
        // Takes the first building with this id in currentCity rather than homeCity; get(0) throws
        // when there is none.
        RewardSlot slot = new RewardSlot((BattleScene) CityManager.getInstance().currentCity.findBuildingsById(buildingId).get(0));
        slot.recalculateRewards(orderId);
        slot.refreshState();
        markPlaced(orderId);
    }

    public static void markPlaced(int orderId) {
        placedOrders.add(Integer.valueOf(orderId));
    }

    /**
     * Gives a category-3 drop once completions reach the threshold, and returns null otherwise.
     */
    public static DropTable rollRareItem(int poiId, int buildingType) {
        int completed = completedSinceRare;
        GameConfig gameConfig = GameConfig.getInstance();
        int defaultThreshold = OdsTables.getTableInt(51);
        JSONObject entry = gameConfig.config.optJSONObject("order_params");
        // The threshold comes from the config's order_params.complete_count_to_get_rare_item,
        // falling back to table int 51 when the object or key is missing. Example: with a
        // threshold of 10, the tenth completion yields an item and resets the count.
        if (completed >= (entry != null ? entry.optInt("complete_count_to_get_rare_item", defaultThreshold) : defaultThreshold)) {
            completedSinceRare = 0;
            DropTable item = DropTable.createForCategory(3);
            item.createOrder(poiId, buildingType);
            SaveManager.markDirty(11);
            return item;
        }
        return null;
    }
}
