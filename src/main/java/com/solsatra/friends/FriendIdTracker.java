/*
 * Moves a removed friend id out of the active table into the removed table, stored there with the
 * value 3.
 */
package com.solsatra.friends;

import java.util.Hashtable;

public final class FriendIdTracker {
	Hashtable<String, Integer> activeIds = new Hashtable();
	Hashtable<String, Integer> removedIds = new Hashtable();
	
	
	public final void remove(String id)
    {
        activeIds.remove(id);
        removedIds.put(id, 3);
    }
}
