/*
 * Computes the reward for a given day into one static DropTable shared by all callers, and acts as
 * a template row widget that callers clone through setHighlighted. Because loadDayReward
 * overwrites and returns that same table, a caller must read its result before the next call.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.gllib.math.MathUtil;

public final class BonusDayPanel extends GroupNode
{
	/**
	 * The single table that every loadDayReward call refills and returns.
	 */
	static DropTable sharedTile = new DropTable(0, 0);

	public BonusDayPanel(int id, short[][] data)
	{
		super(id, data);
	}

	private BonusDayPanel(BonusDayPanel src, boolean deepClone)
	{
		super(src, deepClone);
	}

	public static DropTable loadDayReward(int dayIndex)
	{
		// Every day whose number is a multiple of table value 8 gets a special reward, the others a scaled amount of kind 4
		if ((dayIndex + 1) % OdsTables.getTableInt(8) == 0)
		{
			// Kind comes from table value (dayIndex % 6 + 2), and the count grows by one every
			// (table 8 × 6) days. For example, if table value 8 is 7, day index 6 gives kind from
			// table 2 and count 6 / 42 + 1 = 1.
			sharedTile.init(OdsTables.getTableInt(dayIndex % 6 + 2), dayIndex / (OdsTables.getTableInt(8) * 6) + 1);
		}
		else
		{
			// Log2 of the day number is scaled by float table 1 and rounded half-up, then raised
			// to at least 10 below. Day index 0 gives log2(1) = 0, so the count is 10.
			int count = (int)(MathUtil.log2(dayIndex + 1) * OdsTables.getTableFloat(1) + 0.5F);
			sharedTile.init(4, Math.max(10, count));
		}
		return sharedTile;
	}

	public static BonusDayPanel obtain()
	{
		return (BonusDayPanel) ScreenManager.getScreen(21);
	}

	@Override
	public final Widget setHighlighted(boolean highlighted)
	{
		// The flag becomes the copy constructor's deepClone argument, so each call returns a new
		// instance rather than this panel.
		return new BonusDayPanel(this, highlighted);
	}

	@Override
	public final void onHit(int buttonIndex)
	{
	}

	@Override
	public final boolean onTouchDown(float x, float y)
	{
		return false;
	}

	@Override
	public final boolean onTouchMove(float x, float y)
	{
		return false;
	}

	@Override
	public final boolean onTouchUp(float x, float y)
	{
		return false;
	}
}
