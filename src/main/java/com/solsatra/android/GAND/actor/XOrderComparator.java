/*
 * Compares two BoardTile objects by coords[0], returning -1, 0 or 1, so a sort puts smaller x
 * first and keeps ties as equal.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;

import java.util.Comparator;

final class XOrderComparator implements Comparator
{
	public XOrderComparator(BoardController controller)
	{
	}

	// Orders tiles by their x coordinate.
	@Override
	public final int compare(Object o1, Object o2)
	{
		int result = 0;
		// The Comparator is raw, so an argument that is not a BoardTile fails the cast with
		// ClassCastException.
		BoardTile tile1 = (BoardTile)o1;
		BoardTile tile2 = (BoardTile)o2;
		if (tile1.coords[0] > tile2.coords[0])
			result = 1;
		else if (tile1.coords[0] < tile2.coords[0])
			result = -1;
		return result;
	}
}
