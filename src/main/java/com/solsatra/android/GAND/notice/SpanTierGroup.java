/*
 * Shared group with id 0 that sums the spans of pending entries, skipping -1 values. The sum goes
 * into the aggregate entry and is compared with resource amount 1 to set the tier.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.Resources2;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class SpanTierGroup extends TierGroupBase {
	private static SpanTierGroup instance = null;

	public SpanTierGroup() {
		super(0);
	}

	public static SpanTierGroup getInstance() {
		if (instance == null) {
			instance = new SpanTierGroup();
		}
		return instance;
	}

	private int sumSpans() {
		int total = 0;
		for (int i = 0; i < entries.size(); i++) {
			int s = entries.get(i).span;
			if (s >= 0) {
				total += s;
			}
		}
		return total;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		entry.span = sumSpans();
		return entry;
	}

	@Override
	protected final void updateTier() {
		int total = sumSpans();
		int max = Resources2.getResourceAmount(1);
		// With an amount of 50, totals up to 5 give tier 0 and 50 or more give tier 2; an amount
		// of 0 gives tier 0 for a total of 0.
		if (total <= max * 0.1f) {
			tier = 0;
		} else if (total >= max) {
			tier = 2;
		} else {
			tier = 1;
		}
	}
}
