/*
 * Loads a boat-control layout into a grid with 10 columns per row. The row count depends on the
 * mode, and cell [i][j] is read from column j, row i of the mode's table.
 */
package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.core.GeomUtil;

public final class BoatControlGrid
{
	public int[][] grid;

	public BoatControlGrid(final LevelScreen levelScreen, int mode)
	{
		int length;
		// The table holding a mode's rows is the mode plus 6
		switch (mode += 6)
		{
		case 6:
			length = 5;
			break;
		case 7:
			length = 7;
			break;
		case 8:
			length = 8;
			break;
		case 9:
			length = 8;
			break;
		case 10:
			length = 8;
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			length = 9;
			break;
		case 16:
			length = 11;
			break;
		default:
			GeomUtil.logMessage("BOAT_CONTROL_MINIGAME: mode " + (mode - 6) + " is not supported!");
			length = 0;
			break;
		}
		this.grid = new int[length][10];
		for (int i = 0; i < this.grid.length; ++i)
		{
			for (int j = 0; j < this.grid[i].length; ++j)
			{
				this.grid[i][j] = OdsTables.getIntValue(mode, j, i);
			}
		}
	}

	/**
	 * No bounds check, so a row or column outside the grid throws ArrayIndexOutOfBoundsException.
	 */
	public final int getCell(final int row, final int column)
	{
		return this.grid[row][column];
	}

	public final void setCell(final int row, final int column, final int value)
	{
		this.grid[row][column] = value;
	}
}
