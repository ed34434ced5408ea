/*
 * Builds a separate copy of the scheduled event list and binds each copied event to a renderer
 * found in a given group by its stageId. Mode, offset, stageId and the position range are copied
 * by value, and each Bounds entry is rebuilt from its four values. The source list is left
 * unchanged.
 */
package com.solsatra.android.GAND.screen;

import java.util.ArrayList;

public final class ItemListCopier {
    ArrayList<EventScheduler> items = new ArrayList<>();

    public final ItemListCopier copy(GroupNode group) {
        ItemListCopier copy = new ItemListCopier();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            EventScheduler entry = items.get(i);
            EventScheduler newEvent = new EventScheduler();
            int mode = entry.mode;
            int offset = entry.offset;
            int stageId = entry.stageId;
            int startTime = entry.minPosition;
            int endTime = entry.maxPosition;

            newEvent.mode = mode;
            newEvent.offset = offset;
            newEvent.stageId = stageId;
            // The renderer is not taken from the source entry; it is looked up again in the target
            // group, so a group without that id gives whatever findChildById returns.
            newEvent.renderer = group.findChildById(newEvent.stageId);
            newEvent.minPosition = startTime;
            newEvent.maxPosition = endTime;

            int size2 = entry.items.size();
            for (int j = 0; j < size2; j++) {
                Bounds bounds = entry.items.get(j);
                // A new Bounds object for each entry, so changes to one list's bounds objects do
                // not reach the other.
                Bounds newBounds = new Bounds(bounds.position, bounds.key, bounds.value, bounds.bottom);
                newEvent.items.add(newBounds);
            }
            copy.items.add(newEvent);
        }

        return copy;
    }
}
