package com.solsatra.android.GAND.GloftLB2P;

import com.solsatra.android.GAND.accident.SaveManager;

/**
 * Readies the game for the "more games" page, which may send the player out to a store or a
 * browser: pending changes are saved first.
 */
public final class IgpBridge {
	private IgpBridge() {
	}

	public static void prepare() {
		SaveManager.saveIfDirty();
	}
}
