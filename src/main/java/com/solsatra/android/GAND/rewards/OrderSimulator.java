package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Debug aid behind the debug menu's "Sim Orders" button: shows which orders the order buildings
 * of the home city would be given.
 */
public final class OrderSimulator {
    private static final int PICKS = 100;

    private OrderSimulator() {
    }

    /**
     * Picks orders for every order building as OrderManager does and logs how often each order id
     * came up. No order is placed.
     */
    public static void simulateOrders() {
        ArrayList<BattleScene> buildings = CityManager.getInstance().homeCity.getBattleScenes();
        for (int i = 0; i < buildings.size(); i++) {
            BattleScene building = buildings.get(i);
            TreeMap<Integer, Integer> counts = new TreeMap<>();
            for (int n = 0; n < PICKS; n++) {
                counts.merge(OrderManager.pickOrderId(building), 1, Integer::sum);
            }
            GLLib.log("Orders for building " + building.entityId + ": " + counts);
        }
    }
}
