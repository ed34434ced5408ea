/*
 * Group whose tier is 2 whenever more than one entry is pending; a single entry sets the tier from
 * its preferredTier, and -1 keeps the previous tier.
 */
package com.solsatra.android.GAND.notice;

/**
 * Pattern: Template Method (overrides hook methods)
 */
public final class CountTierGroup extends TierGroupBase {

	public CountTierGroup(int groupId) {
		super(groupId);
	}

	@Override
	protected final TierEntry createEntry() {
		return new TierEntry();
	}

	@Override
	protected final void updateTier() {
		if (entryCount() > 1) {
			tier = 2;
		} else {
			int pref = entries.get(0).preferredTier;
			if (pref != -1) {
				tier = pref;
			}
		}
	}
}
