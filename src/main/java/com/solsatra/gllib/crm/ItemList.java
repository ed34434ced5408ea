/*
 * Holds ListItem objects built from JSON definitions and gives the first item's name, or its value
 * as a double.
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.GLLib;

import java.util.Vector;

import org.json.JSONObject;

public final class ItemList {
    public Vector items;

    public ItemList() {
        items = new Vector();
    }

    /**
     * Removes the previous items first, so each call replaces the list; returns 0.
     */
    public final int loadItems(JSONObject[] itemDefs) {
        this.items.removeAllElements();
        for (int idx = 0; idx < itemDefs.length; idx++) {
            ListItem item = new ListItem();
            item.parse(itemDefs[idx]);
            this.items.addElement(item);
        }
        return 0;
    }

    /**
     * Returns null for an empty list; the int argument is not read.
     */
    public final String getFirstString(int dummy) {
        return items.size() > 0 ? ((ListItem) items.elementAt(0)).name : null;
    }

    public final double getFirstNumber(int dummy) {
        return items.size() > 0 ? GLLib.toDouble(((ListItem) items.elementAt(0)).value) : 0.0d;
    }
}
