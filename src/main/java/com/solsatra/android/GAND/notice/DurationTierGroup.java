/*
 * Group that rates pending entries by total duration against the player's level. Its aggregate
 * entry carries that total and a category looked up from the extra value of the longest entry.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;

/**
 * Pattern: Template Method (overrides hook methods)
 */
public final class DurationTierGroup extends TierGroupBase {

	public DurationTierGroup(int unused) {
		// The argument is ignored and the group id is always 3, so the groupId checks below always
		// hold.
		super(3);
	}

	private int sumDurations() {
		int total = 0;
		for (int i = 0; i < entries.size(); i++) {
			int d = entries.get(i).duration;
			if (d >= 0) {
				total += d;
			}
		}
		return total;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		int highDur = -1;
		int highExtra = -1;
		for (int i = 0; i < entries.size(); i++) {
			TierEntry e = entries.get(i);
			int extra = 0;
			if (groupId == 3) {
				extra = e.extra;
			}
			int dur = e.duration;
			// The strict comparison keeps the first entry among equal durations.
			if (highDur < dur) {
				highDur = dur;
				highExtra = extra;
			}
		}
		int catId = OdsTables.getIntValue(44, 3, highExtra);
		if (groupId == 3) {
			entry.extra = catId;
		}
		entry.duration = sumDurations();
		return entry;
	}

	@Override
	protected final void updateTier() {
		int total = sumDurations();
		int level = Progression.getLevel();
		// At level 2, a total of 120 or less gives tier 0, 1200 or more gives tier 2, and anything
		// between gives tier 1.
		if (total <= level * 60) {
			tier = 0;
		} else if (total >= level * 600) {
			tier = 2;
		} else {
			tier = 1;
		}
	}
}
