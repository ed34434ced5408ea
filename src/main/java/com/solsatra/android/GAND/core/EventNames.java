/*
 * Maps integer event codes to display names that the constructor fills in once. Callers look up a
 * name with get(code).
 */
package com.solsatra.android.GAND.core;

import java.util.HashMap;

final class EventNames extends HashMap<Integer, String> {

    public EventNames() {
        put(0, "Cash Order");
        put(1, "Population Order");
        put(2, "Construction ");
        put(3, "Production");
        put(4, "Production skip");
        put(5, "Construction skip");
        put(6, "Accident");
        put(7, "Quest");
        put(8, "Boat mini-game played");
        put(9, "Level-up");
        put(10, "Population up");
        put(11, "Citizens income");
        put(12, "Daily bonus");
        // Code 13 has no entry, so get(13) returns null.
        put(14, "Achievement");
        put(15, "Friend bonus");
        put(16, "Resource buy");
    }
}
