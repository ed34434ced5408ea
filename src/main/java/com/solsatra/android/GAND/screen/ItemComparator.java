/*
 * Sorts Units for a list. Every unit with entityId 41 sorts after all other units. Among units
 * with id 41, the one with the larger Y comes first. All other units are ordered ascending by
 * computeMask(19), with ties broken ascending by computeMask(21).
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.actor.Unit;

import java.util.Comparator;

final class ItemComparator implements Comparator
{

    public ItemComparator()
    {
    }

    @Override
    public final int compare(Object o1, Object o2)
    {
        // The default of -1, meaning unit first, covers the cases the branches leave untouched: a
        // unit not 41 against a 41, a larger Y between two 41s, and a smaller mask value.
        int i = -1;
        Unit unit = (Unit)o1;
        Unit other = (Unit)o2;
        if(unit.entityId == 41 && other.entityId == 41)
        {
            // Two units with id 41 at Y 10 and 5 give -1, so the one at 10 goes first. At Y 5 and
            // 10 the result is 1, and equal Y gives 0.
            if(!(unit.getY() > other.getY()))
                i = unit.getY() < other.getY() ? 1 : 0;
        } else
        if(unit.entityId == 41 && other.entityId != 41)
        {
            i = 1;
        } else
        if(unit.entityId == 41 || other.entityId != 41)
        {
            if(unit.computeMask(19) > other.computeMask(19))
            {
                i = 1;
            } else
            if(unit.computeMask(19) >= other.computeMask(19))
            {
                // Example: masks(19) 3 and 3 tie, then masks(21) 2 and 5 leave i at -1, so the
                // unit with 2 sorts first.
                if(unit.computeMask(21) > other.computeMask(21))
                    i = 1;
                else
                if(unit.computeMask(21) >= other.computeMask(21))
                    i = 0;
            }
        }
        return i;
    }
}
