/*
 * A loading-marked panel that turns audio state on in onBack() and off in action 5 before calling
 * resume(). Action 4 calls resume() and then onBack() on the keypad layer. Action 3 has no effect.
 * onSuspend re-enables text item 5. Every touch goes to the base class and is consumed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.gllib.GLLib;

public final class StartupScreen extends GroupNode {
	public StartupScreen(int index, short[][] def) {
		super(index, def);
		markLoading();
	}

	@Override
	public final void onHit(int action) {
		switch (action) {
			case 3: {
				// Only reads the shared instance; nothing else is done here.
				GLLib app = GLLib.instance;
				break;
			}
			case 4:
				resume();
				KeypadLayer.getInstance().onBack();
				break;
			case 5:
				// The returned instance is unused; applyAudioState is called statically.
				PromoManager.getInstance();
				PromoManager.applyAudioState(false);
				resume();
				break;
		}
	}

	@Override
	public final boolean onTouchDown(float x, float y) {
		super.onTouchDown(x, y);
		return true;
	}

	@Override
	public final void onBack() {
		PromoManager.getInstance();
		// Audio state is set before the base onBack runs. Action 5 likewise sets it before
		// resume().
		PromoManager.applyAudioState(true);
		super.onBack();
	}

	@Override
	public final boolean onTouchMove(float x, float y) {
		super.onTouchMove(x, y);
		return true;
	}

	@Override
	public final boolean onTouchUp(float x, float y) {
		super.onTouchUp(x, y);
		return true;
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();
		getTextItem(5).setActive(true);
	}
}
