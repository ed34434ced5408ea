/*
 * Plain holder of an objective's type code, integer parameters and three units.
 */
package com.solsatra.android.GAND.quest;

import com.solsatra.android.GAND.actor.Unit;

public final class QuestObjectiveData {

    int type;
    int[] params;
    Unit frameA;
    Unit frameB;
    Unit frameC;

}
