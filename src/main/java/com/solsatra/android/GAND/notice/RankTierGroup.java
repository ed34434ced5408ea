/*
 * Shared group with id 4 that sums the kills of pending entries, skipping unset -1 values. The sum
 * is both the aggregate entry's kills and the measure that sets the tier against the player's
 * level.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.Progression;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class RankTierGroup extends TierGroupBase {
	private static RankTierGroup instance = null;

	public RankTierGroup() {
		super(4);
	}

	public static RankTierGroup getInstance() {
		if (instance == null) {
			instance = new RankTierGroup();
		}
		return instance;
	}

	private int sumKills() {
		int total = 0;
		for (int i = 0; i < entries.size(); i++) {
			int k = entries.get(i).kills;
			if (k >= 0) {
				total += k;
			}
		}
		return total;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		entry.kills = sumKills();
		return entry;
	}

	@Override
	protected final void updateTier() {
		int total = sumKills();
		int level = Progression.getLevel();
		// At level 3, 15 kills or fewer give tier 0, 30 or more give tier 2, and anything between
		// gives tier 1.
		if (total <= level * 5) {
			tier = 0;
		} else if (total >= level * 10) {
			tier = 2;
		} else {
			tier = 1;
		}
	}
}
