/*
 * Shared group with id 2 that sums the scores of pending entries, skipping unset -1 values. The
 * sum is both the aggregate entry's score and the measure that sets the tier against the player's
 * level.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.Progression;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class ScoreTierGroup extends TierGroupBase {
	private static ScoreTierGroup instance = null;

	public ScoreTierGroup() {
		super(2);
	}

	public static ScoreTierGroup getInstance() {
		if (instance == null) {
			instance = new ScoreTierGroup();
		}
		return instance;
	}

	private int sumScores() {
		int total = 0;
		for (int i = 0; i < entries.size(); i++) {
			int s = entries.get(i).score;
			if (s >= 0) {
				total += s;
			}
		}
		return total;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		entry.score = sumScores();
		return entry;
	}

	@Override
	protected final void updateTier() {
		int total = sumScores();
		int level = Progression.getLevel();
		// At level 2, a total up to 200 gives tier 0, 2000 or more gives tier 2, and anything
		// between gives tier 1.
		if (total <= level * 100) {
			tier = 0;
		} else if (total >= level * 1000) {
			tier = 2;
		} else {
			tier = 1;
		}
	}
}
