/*
 * Recycles Vec2 objects. acquire takes the oldest freed vector or allocates one, and records it in
 * activeList until release moves it back to freeList.
 */
package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.core.Vec2;

import java.util.ArrayList;

public final class RequestPool
{
	private static ArrayList<Vec2> activeList;
	private static ArrayList<Vec2> freeList;

	static
	{
		RequestPool.activeList = new ArrayList<Vec2>();
		RequestPool.freeList = new ArrayList<Vec2>();
	}

	public static void release(final Vec2 vec2)
	{
		// A vector released twice is added to freeList twice.
		RequestPool.activeList.remove(vec2);
		RequestPool.freeList.add(vec2);
	}

	public static Vec2 acquire()
	{
		Vec2 obtain;
		if (RequestPool.freeList.isEmpty())
		{
			obtain = new Vec2();
		}
		else
		{
			obtain = RequestPool.freeList.remove(0);
		}
		RequestPool.activeList.add(obtain);
		return obtain;
	}
}
