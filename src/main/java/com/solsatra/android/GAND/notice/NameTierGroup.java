package com.solsatra.android.GAND.notice;

/**
 * Pattern: Singleton (lazily created by getInstance)
 * Pattern: Template Method (overrides hook methods)
 */
public final class NameTierGroup extends TierGroupBase {
	private static NameTierGroup instance = null;

	public NameTierGroup() {
		super(5);
	}

	public static NameTierGroup getInstance() {
		if (instance == null) {
			instance = new NameTierGroup();
		}
		return instance;
	}

	@Override
	protected final TierEntry createEntry() {
		TierEntry entry = new TierEntry();
		// Only the first entry's label is carried over, and buildRecord guarantees at least one
		// entry exists here.
		entry.label = entries.get(0).label;
		return entry;
	}
}
