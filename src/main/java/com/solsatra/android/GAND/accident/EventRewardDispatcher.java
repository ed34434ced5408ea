/*
 * Turns event rows of OdsTables table 39 into entities in the current city. applyBonusesForItems
 * takes buildings that are active and whose computeMask(26) is 6 or 9. For each such building it
 * finds rows among the first 30 with a spawn type that name the building's entityId, and calls
 * applyEvent for each. applyEvent spawns wanderers or timer actors for type 1 and charges every
 * timer actor for type 10. grantStartBonus adds two fixed wanderers, and clearFloatingItems
 * removes the city's factories and highlighted entities.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.entity.GameEntity;

import java.util.ArrayList;

public final class EventRewardDispatcher {
    private static EventRewardDispatcher instance = null;
    
    /**
     * Types 1 and 10 are the only ones applyEvent acts on.
     */
    public static boolean isSpawnEvent(final int type) {
        return 1 == type || 10 == type;
    }
    
    /**
     * n is the event type and n2 the table row. Each new entity is added to CityManager's current
     * city, then initialised with the gameWorld passed in.
     */
    public final void applyEvent(final GameWorld gameWorld, final int n, final int n2) {
        switch (n) {
            case 1: {
                // Row n2 gives the kind in column 1 and the number to spawn in column 2. A count
                // of 0 or less spawns nothing, and a kind outside 1-4 loops without effect.
                for (int wandererType = OdsTables.getIntValue(39, 1, n2), count = OdsTables.getIntValue(39, 2, n2), i = 0; i < count; ++i) {
                    switch (wandererType) {
                        case 1: {
                            final Wanderer wanderer = new Wanderer(1);
                            CityManager.getInstance().currentCity.addEntity(wanderer);
                            // Each spawn here is added to the city before init is called.
                            wanderer.init(gameWorld);
                            break;
                        }
                        case 2: {
                            final Wanderer wanderer2 = new Wanderer(2);
                            CityManager.getInstance().currentCity.addEntity(wanderer2);
                            wanderer2.init(gameWorld);
                            break;
                        }
                        case 3: {
                            final Wanderer wanderer3 = new Wanderer(3);
                            CityManager.getInstance().currentCity.addEntity(wanderer3);
                            wanderer3.init(gameWorld);
                            break;
                        }
                        case 4: {
                            TimerActor timerActor;
                            // A new timer actor copies enabled, isBoss and isCharged from the
                            // first existing one, so all of them stay consistent. With none
                            // present it starts enabled, not a boss and not charged.
                            if (!CityManager.getInstance().currentCity.ornaments.isEmpty()) {
                                final TimerActor timerActor2 = (TimerActor)CityManager.getInstance().currentCity.ornaments.get(0);
                                timerActor = new TimerActor(timerActor2.enabled, false, timerActor2.isBoss);
                                timerActor.isCharged = timerActor2.isCharged;
                            }
                            else {
                                timerActor = new TimerActor(true, false, false);
                            }
                            CityManager.getInstance().currentCity.addEntity(timerActor);
                            timerActor.init(gameWorld);
                            break;
                        }
                    }
                }
                return;
            }
            case 10: {
                // Type 10 charges every spawned timer actor. The list is fetched again on each
                // pass.
                for (int i = 0; i < CityManager.getInstance().currentCity.ornaments.size(); ++i) {
                    // Each ornament is cast to TimerActor, so an entry of any other type would
                    // throw ClassCastException.
                    final TimerActor timerActor3 = (TimerActor)CityManager.getInstance().currentCity.ornaments.get(i);
                    timerActor3.isCharged = true;
                }
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Adds wanderers of kinds 0 and 5, kinds that applyEvent never creates.
     */
    public static void grantStartBonus(final GameWorld gameWorld) {
        final Wanderer wanderer = new Wanderer(0);
        CityManager.getInstance().currentCity.addEntity(wanderer);
        wanderer.init(gameWorld);
        final Wanderer wanderer2 = new Wanderer(5);
        CityManager.getInstance().currentCity.addEntity(wanderer2);
        wanderer2.init(gameWorld);
    }
    
    public static EventRewardDispatcher getInstance() {
        if (EventRewardDispatcher.instance == null) {
            EventRewardDispatcher.instance = new EventRewardDispatcher();
        }
        return EventRewardDispatcher.instance;
    }
    
    public static void clearFloatingItems() {
        final ArrayList<GameEntity> pending = CityManager.getInstance().currentCity.factories;
        // Iterating from the end keeps the remaining indices valid if removeEntity removes from
        // this same list. clear then empties whatever is left.
        for (int i = pending.size() - 1; i >= 0; --i) {
            CityManager.getInstance().currentCity.removeEntity(pending.get(i));
        }
        pending.clear();
        // The highlight list is handled the same way: each entry is removed from the city, then
        // the list is cleared.
        final ArrayList<GameEntity> spawned = CityManager.getInstance().currentCity.getHighlightList(false);
        for (int j = spawned.size() - 1; j >= 0; --j) {
            final GameWorld currentCity = CityManager.getInstance().currentCity;
            final GameEntity gameEntity = spawned.get(j);
            currentCity.removeEntity(gameEntity);
        }
        spawned.clear();
    }
    
    /**
     * Example: an active qualifying building with entityId 7 triggers every row among 0..29 whose
     * column 0 is 1 or 10 and whose column 3 is 7. Several rows can fire for one building.
     */
    public final void applyBonusesForItems(final GameWorld gameWorld) {
        final ArrayList<GameEntity> entities = CityManager.getInstance().currentCity.buildings;
        // size is captured before the loop, so the scan covers only the buildings present when it
        // starts.
        for (int size = entities.size(), i = 0; i < size; ++i) {
            final Unit unit = (Unit)entities.get(i);
            // computeMask(26) is evaluated twice. A value of 6 or 9, together with isActive,
            // qualifies the building.
            if ((unit.computeMask(26) == 6 || unit.computeMask(26) == 9) && unit.isActive()) {
                for (int kind = entities.get(i).entityId, j = 0; j < 30; ++j) {
                    final int eventType = OdsTables.getIntValue(39, 0, j);
                    if (isSpawnEvent(eventType) && OdsTables.getIntValue(39, 3, j) == kind) {
                        this.applyEvent(gameWorld, eventType, j);
                    }
                }
            }
        }
    }
}
