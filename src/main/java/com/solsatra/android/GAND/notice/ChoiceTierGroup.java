/*
 * Shared group with id 1 that sets its tier from the summed hits of pending entries and picks one
 * element to stand for the batch. Entries with a positive table 0 column 13 value compete on that
 * value; if any entry lacks one, only those entries compete, ranked by column 11.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;

import java.util.ArrayList;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class ChoiceTierGroup extends TierGroupBase {
	private static ChoiceTierGroup instance = null;
	/**
	 * Positions of entries whose column 13 value is zero or below; cleared at the start of each
	 * createEntry call.
	 */
	private static ArrayList<Integer> pendingIndexes = new ArrayList<>();

	public ChoiceTierGroup() {
		super(1);
	}

	public static ChoiceTierGroup getInstance() {
		if (instance == null) {
			instance = new ChoiceTierGroup();
		}
		return instance;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		pendingIndexes.clear();
		int highRes = -1;
		int highKey = -1;
		for (int i = 0; i < entries.size(); i++) {
			int res = entries.get(i).elementId;
			int catRes = OdsTables.getIntValue(0, 13, res);
			if (catRes <= 0) {
				pendingIndexes.add(i);
			} else if (highRes <= catRes) {
				highRes = catRes;
				highKey = res;
			}
		}
		if (!pendingIndexes.isEmpty()) {
			highRes = -1;
			highKey = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (pendingIndexes.contains(i)) {
					int key = entries.get(i).elementId;
					int catRes = OdsTables.getIntValue(0, 11, key);
					if (highRes <= catRes) {
						highRes = catRes;
						highKey = key;
					}
				}
			}
		}
		// highKey stays -1 only when entries is empty, since any value beats the starting -1.
		entry.elementId = OdsTables.getIntValue(0, 27, highKey);
		return entry;
	}

	@Override
	protected final void updateTier() {
		int total = 0;
		for (int i = 0; i < entries.size(); i++) {
			int h = entries.get(i).hits;
			if (h >= 0) {
				total += h;
			}
		}
		int max = Resources2.getResourceAmount(2);
		// With an amount of 200, a total of 20 gives tier 0, 150 gives tier 1, and 200 or more
		// gives tier 2; hits of -1 are left out of the sum.
		if (total <= max * 0.1f) {
			tier = 0;
		} else if (total >= max) {
			tier = 2;
		} else {
			tier = 1;
		}
	}
}
