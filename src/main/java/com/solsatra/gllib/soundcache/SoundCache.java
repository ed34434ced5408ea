/*
 * Keeps a fixed-size static ring of Texture objects keyed by strings, and releases a texture when
 * its slot is overwritten or cleared. find remembers the matching slot so that current can return
 * it. removeByPrefix drops matching entries and moves later entries down into the freed slots.
 */
package com.solsatra.gllib.soundcache;

import com.solsatra.gllib.anim.Texture;

import java.util.ArrayList;

public final class SoundCache
{
	private static int length = 50;
	private static Texture slots[] = new Texture[length];
	private static String keys[] = new String[length];
	private static int writeIndex = 0;
	public static String userId = "";
	public static Texture currentTrack = null;

	private static int foundIndex = -1;

	public SoundCache() {}

	public static Texture current()
	{
		return (foundIndex >= 0) ? slots[foundIndex] : null;
	}

	public static void put(String key, Texture texture)
	{
		// The index advances before the write, so starting from 0 the first put lands in slot 1,
		// and with length 50 index 49 wraps to 0. Keys are not checked for duplicates.
		writeIndex = ++writeIndex % length;

		if(slots[writeIndex] != null)
			slots[writeIndex].release(false);

		slots[writeIndex] = texture;
		keys[writeIndex] =  key;
	}

	public static void clear()
	{
		for(int i = 0; i < length; i++)
			clearSlot(i);

		if(currentTrack != null)
			currentTrack.release(false);

		userId = "";
		currentTrack = null;
	}

	/**
	 * wIndices queues freed slots in ascending order. Each kept entry found after a freed slot
	 * moves into the oldest free slot, and its own slot joins the queue. Example: for keys A, B, C
	 * with A removed, B moves to 0, C moves to 1, and slot 2 is left free.
	 */
	public static void removeByPrefix(String prefix)
	{
		ArrayList wIndices = new ArrayList();

		for(int i = 0; i < length; ++i) {

			// Empty keys are skipped; entries after a gap are still checked.
			if(keys[i] == null)
			continue;

			if(keys[i].startsWith(prefix))
			{
				clearSlot(i);
				if(foundIndex == i)
					foundIndex = -1;
				wIndices.add(Integer.valueOf(i));
			}
			else
				if(!wIndices.isEmpty())
				{
					int w = ((Integer)wIndices.get(0)).intValue();
					keys[w] = keys[i];
					slots[w] = slots[i];
					slots[i] = null;
					keys[i] = null;
					if(foundIndex == i)
						foundIndex = w;
					wIndices.remove(0);
					wIndices.add(Integer.valueOf(i));
				}
		}

		// writeIndex is set one before the first free slot so that the next put fills it; in the
		// example above it becomes 1 and the next put writes slot 2.
		if(!wIndices.isEmpty())
			writeIndex = (((Integer)wIndices.get(0)).intValue() + length - 1) % length;
	}

	public static boolean find(String key)
	{
		// Keys must match exactly; the first match wins, and a miss makes current return null.
		foundIndex = -1;
		for(int i = 0; i < length; i++)
			if(keys[i] != null && keys[i].compareTo(key) == 0)
			{
				foundIndex = i;
				break;
			}

		return foundIndex >= 0;
	}

	public static int getLength() {
	  return length; }

	private static void clearSlot(int index)
	{
		keys[index] = null;
		if(slots[index] != null)
			slots[index].release(false);
		slots[index] = null;
	}

	/**
	 * Allocates new empty arrays of the given size and clears any remembered find result.
	 */
	public static void setLength(int value)
	{
		length = value;
		slots = new Texture[length];
		keys = new String[length];
		foundIndex = -1;
	}
}
