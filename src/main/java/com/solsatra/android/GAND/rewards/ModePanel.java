/*
 * A reward slot that is never playable and stores kind 8 as kind 1.
 */
package com.solsatra.android.GAND.rewards;

public final class ModePanel extends RewardSlot {

	public ModePanel(int n) {
		this.kind = n;
		if (this.kind == 8) {
			this.kind = 1;
		}

	}

	@Override
	public boolean isPlayable() {
		return false;
	}

}
