/*
 * Tracks, for one tier, how many order buildings of kind 0 and of kind 1 (which also takes type 8)
 * the current city holds, and sizes two slot arrays from table 42 to match. The constructor counts
 * the tier's buildings into available0 and available1 and then resizes both arrays. canAddOrder
 * checks a kind against the same table. pickOrder chooses a free building of a kind that is not
 * already in that kind's slot array. filterByTier narrows a building list in place, and the
 * constructor, canAddOrder and pickOrder all use it.
 */
package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;

public final class OrderSlotPool {
    /**
     * Tier this pool serves; it picks the table 42 column, tier*2 for kind 0 and tier*2+1 for kind
     * 1, so tier 1 reads columns 2 and 3.
     */
    private int tier;

    public int slotCount0 = 0;
    public int slotCount1 = 0;

    /**
     * Limit read by the last refresh; a refresh resizes its slot array only when the newly read
     * limit differs from this one.
     */
    private int lastSlotLimit0, lastSlotLimit1;

    public BattleScene[] slots0 = new BattleScene[0];
    public BattleScene[] slots1 = new BattleScene[0];

    public float rewardMultiplier = 1.0f;
    
    /**
     * Counts of the tier's buildings, taken once in the constructor; refreshSlots0 and
     * refreshSlots1 compare them against table 42 thresholds.
     */
    public int available0;
    public int available1;

    public OrderSlotPool(int tier) {
        this.tier = tier;
        
        GameWorld gameWorld = CityManager.getInstance().currentCity;
        available0 = filterByTier(gameWorld.getBuildingsOfType(0)).size();
        available1 = filterByTier(gameWorld.getBuildingsOfType(1)).size() +
        			 filterByTier(gameWorld.getBuildingsOfType(8)).size();
        
        refreshSlots1();
        refreshSlots0();
    }

    public final boolean canAddOrder(int kind) {
        // Type 8 buildings are counted with kind 1, so both map onto the kind 1 list and the kind
        // 1 table column.
        if(kind == 8) kind = 1;
    	ArrayList<Unit> buildings = CityManager.getInstance().currentCity.getBuildingsOfType(kind);
        if(kind == 1)
        	buildings.addAll(CityManager.getInstance().currentCity.getBuildingsOfType(8));    	
        buildings = filterByTier(buildings);
    	int count = buildings.size();
        
        int pending = 0;
        int completed = 0;
        
        for(int i = 0; i < count; i++) {
        	// Only buildings whose mask 26 is 0, 1 or 8 are tallied, but every filtered building
        	// still counts toward count, so the all-busy check below compares against the full
        	// filtered list.
        	if(!(buildings.get(i).computeMask(26) == 0 || buildings.get(i).computeMask(26) == 1 || buildings.get(i).computeMask(26) == 8)) continue;
        	BattleScene building = (BattleScene) buildings.get(i);

        	if(building.controller != null) {
        		if (building.controller.isPlayable())
					pending++;
				else
					completed++;
        	}
        }
        
        //no building is left without a non-playable order
        boolean result = true;
        // The slot is refused in three cases: every building already has a controller, pending*2
        // would step past row 20 of table 42, or there are fewer buildings than the value at row
        // pending*2 of this kind's column. With 2 pending, row 4 is read.
        if(pending + completed == count) result = false;
        
        else if(pending * 2 + 0 > 20) result = false;

        //if slot is unlocked or not
        else if(count < OdsTables.getIntValue(42, pending * 2 + 0, kind == 0 ? tier << 1 : (tier << 1) + 1)) result = false;

        return result;
    }

  	public final BattleScene pickOrder(int kind) {
        ArrayList<Unit> buildings = CityManager.getInstance().currentCity.getBuildingsOfType(kind);
        if(kind == 1)
        	buildings.addAll(CityManager.getInstance().currentCity.getBuildingsOfType(8));        
        buildings = filterByTier(buildings);
    	int count = buildings.size();
        
        // An empty list for the tier means nothing can be picked.
        if(count == 0) {
        	return null;
        }
        
    	//remove buildings with controllers or a current task
        for(int i = count - 1; i >= 0; i--) {
        	// Walking backward keeps the unvisited lower indices valid while entries are removed.
        	BattleScene unit = (BattleScene) buildings.get(i);
        	if (unit.hasController()) {
        		buildings.remove(unit);
        		continue;
        	}
        	if (unit.getHost() != null) {
        		buildings.remove(unit);
        		continue;
        	}
        }
        
        
        count = buildings.size();
        if(count == 0) {
        	return null;
        }
        
        BattleScene orderBuilding;
        while(true) {
        	// Draws uniformly among the remaining candidates and retries until the building is
        	// absent from the slot array for its mask 26 kind: 0 checks slots0, any other value
        	// checks slots1.
        	orderBuilding = (BattleScene) buildings.get(MathUtil.randomIntInRange(0, count));
        	
        	boolean notColliding = true;
        	if (orderBuilding.computeMask(26) == 0) {
        		int length = slots0.length;
        		for (int i = 0; i < length; i++) {
            		if (orderBuilding.equals(slots0[i])) {
            			notColliding = false;
            			break;
            		}
            	}
        	} else {
        		int length = slots1.length;
        		for (int i = 0; i < length; i++) {
            		if (orderBuilding.equals(slots1[i])) {
            			notColliding = false;
            			break;
            		}
            	}
        	}
        	
        	if (notColliding) break;
        }
        
        return orderBuilding;
    }
    
    /**
     * Removes, in place, every building whose OrderManager slot index differs from tier and
     * returns the same list, so the caller's list is changed too; iterating from the end keeps the
     * indices still to visit stable.
     */
    public ArrayList<Unit> filterByTier(ArrayList<Unit> buildings) {
    	for(int i = buildings.size() - 1; i >= 0; i--) {
    		Unit building = buildings.get(i);
        	if(OrderManager.getSlotIndex(building) == tier) continue;
        	buildings.remove(building);
        }
    	return buildings;
    }

    public void refreshSlots0() {
    	// Skips while phase 0 is unfinished, except when slots0 is still empty, so a fresh pool is
    	// sized even before the phase ends.
    	if (!OrderManager.isPhaseDone(0) && slots0.length != 0) return;

    	// Table 42 is read in row groups: row i is a building-count threshold, row i+1 the slot
    	// array length and row i+2 the limit kept in lastSlotLimit0. The first even row whose
    	// threshold is at least available0 wins. With available0 = 3 and thresholds 2 at row 0 and
    	// 5 at row 2, row 2 is chosen, so the length comes from row 3 and the limit from row 4. If
    	// no row fits, nothing changes.
    	for (int i = 0; i < 20; i+=2) {
    		if (available0 > OdsTables.getIntValue(42, i, tier << 1))
    			continue;

    		int difference = this.lastSlotLimit0;
    		this.lastSlotLimit0 = OdsTables.getIntValue(42, i + 2, tier << 1);
    		difference = this.lastSlotLimit0 - difference;

    		if (difference != 0) {
    			// Arrays.copyOf keeps existing entries up to the new length, padding with null
    			// when growing and dropping trailing entries when shrinking.
    			slots0 = Arrays.copyOf(slots0, OdsTables.getIntValue(42, i + 1, tier << 1));
    		}

    		break;
    	}
    }

    public void refreshSlots1() {
    	// Same steps as refreshSlots0 but for kind 1, using column tier*2+1 and available1.
    	if (!OrderManager.isPhaseDone(1) && slots1.length != 0) return;

    	for (int i = 0; i < 20; i+=2) {
    		if (available1 > OdsTables.getIntValue(42, i, (tier << 1) + 1))
    			continue;

    		int difference = this.lastSlotLimit1;
    		lastSlotLimit1 = OdsTables.getIntValue(42, i + 2, (tier << 1) + 1);
    		difference = this.lastSlotLimit1 - difference;

    		if (difference != 0) {
    			slots1 = Arrays.copyOf(slots1, OdsTables.getIntValue(42, i + 1, (tier << 1) + 1));
    		}

    		break;
    	}
    }
}
