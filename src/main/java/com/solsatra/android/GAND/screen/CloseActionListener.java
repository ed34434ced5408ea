/*
 * A begin/end listener whose onBegin calls resume() on the keypad layer it was given and on the
 * shared instance. Between those calls it resets the IAP bridge, clears the promo's pending flag,
 * marks save slot 0 dirty and turns audio state off. onEnd does nothing, so all work happens at
 * begin.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.listener.BeginEndListener;
import com.solsatra.gllib.iap.IapBridge;

final class CloseActionListener implements BeginEndListener {
	private KeypadLayer screen;

	public CloseActionListener(KeypadLayer screen) {
		this.screen = screen;
	}

	@Override
	public final void onBegin() {
		this.screen.resume();

		PromoManager promo = PromoManager.getInstance();
		IapBridge.reset();
		// pending is cleared only after IapBridge.reset() has run.
		promo.pending = false;
		SaveManager.markDirty(0);
		PromoManager.getInstance();
		PromoManager.applyAudioState(false);
		KeypadLayer.getInstance().resume();
	}

	@Override
	public final void onEnd() {
	}
}
