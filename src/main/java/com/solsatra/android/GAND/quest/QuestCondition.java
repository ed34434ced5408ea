/*
 * Holds one quest trigger: the event type it waits for, its arguments and whether it has been met.
 */
package com.solsatra.android.GAND.quest;

public final class QuestCondition
{

    int type;
    int args[];
    boolean completed;
}
