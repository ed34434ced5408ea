/*
 * Singleton catalog that turns the first 74 rows of table 0 into ResourceGoal entries keyed by
 * lower-cased name. It also holds a deadline (endTime), a readiness flag and four slot flags.
 * buildCatalog fills itemsByName and indexByName, and findItem reads itemsByName. isExpired
 * reports the deadline as passed only once ready is set.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.economy.ResourceGoal;

import java.util.HashMap;
import java.util.Locale;

public final class CatalogIndex
{
	private static CatalogIndex instance;
	public HashMap<String, ResourceGoal> itemsByName;
	public HashMap<String, Integer> indexByName;
	public boolean ready;
	public long endTime;
	public boolean[] slotUsed;

	static
	{
		CatalogIndex.instance = null;
	}

	public CatalogIndex()
	{
		this.itemsByName = new HashMap<String, ResourceGoal>();
		this.indexByName = new HashMap<String, Integer>();
		this.ready = false;
		this.endTime = 0L;
		this.slotUsed = new boolean[4];
	}

	/**
	 * Created on the first call and shared by every later caller.
	 */
	public static CatalogIndex getInstance()
	{
		if (CatalogIndex.instance == null)
		{
			CatalogIndex.instance = new CatalogIndex();
		}
		return CatalogIndex.instance;
	}

	public final ResourceGoal findItem(final String s)
	{
		// Lower-casing with Locale.ENGLISH matches how buildCatalog stores keys, so lookups ignore
		// case. A null name throws, and an unknown name returns null.
		return this.itemsByName.get(s.toLowerCase(Locale.ENGLISH));
	}

	public final void buildCatalog()
	{
		for (int i = 0; i < 74; ++i)
		{
			final ResourceGoal recipe = new ResourceGoal();
			int amount;
			int purchaseCost;
			// Column 11 wins only when positive. For example, 0 or -2 there falls back to column
			// 13 with tier 3.
			if ((amount = OdsTables.getIntValue(0, 11, i)) > 0)
			{
				purchaseCost = 4;
			}
			else
			{
				amount = OdsTables.getIntValue(0, 13, i);
				purchaseCost = 3;
			}
			recipe.active = true;
			recipe.tier = purchaseCost;
			recipe.progress = amount;
			recipe.goal = amount;
			final String lowerCase = OdsTables.getStringValue(0, 0, i).toLowerCase(Locale.ENGLISH);
			// A repeated name in a later row overwrites the earlier entry in both maps.
			this.itemsByName.put(lowerCase, recipe);
			this.indexByName.put(lowerCase, i);
		}
	}

	public void clearSlots()
	{
		for (int i = 0; i < 4; ++i)
		{
			this.slotUsed[i] = false;
		}
	}

	public final long getRemainingTime()
	{
		// Clamped at zero, so a past endTime reads as 0 rather than negative.
		return Math.max(this.endTime - TimerManager.getAdjustedTime(), 0L);
	}

	public final boolean isExpired()
	{
		return this.ready && this.getRemainingTime() == 0L;
	}
}
