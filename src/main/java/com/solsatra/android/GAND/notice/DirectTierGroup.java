package com.solsatra.android.GAND.notice;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class DirectTierGroup extends TierGroupBase {
	private static DirectTierGroup instance = null;

	public DirectTierGroup() {
		super(6);
	}

	public static DirectTierGroup getInstance() {
		if (instance == null) {
			instance = new DirectTierGroup();
		}
		return instance;
	}

	@Override
	protected final TierEntry createEntry() {
		return new TierEntry();
	}

	@Override
	protected final void updateTier() {
		if (!entries.isEmpty()) {
			// The tier comes straight from the first entry. A value outside 0 to 2, such as the
			// default -1, matches no case in buildRecord, so all three picked image ids stay -1.
			tier = entries.get(0).tierValue;
		}
	}
}
