package com.solsatra.android.GAND.notice;

/**
 * Pattern: Template Method (uses base class defaults)
 */
public final class PlainTierGroup extends TierGroupBase {

	/**
	 * This keeps the base no-op updateTier, so tier stays at its initial 0.
	 */
	public PlainTierGroup(int groupId) {
		super(groupId);
	}

	@Override
	protected final TierEntry createEntry() {
		return new TierEntry();
	}
}
