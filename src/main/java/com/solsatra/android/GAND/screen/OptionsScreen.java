/*
 * A sound-control panel with two actions. Action 3 calls resume() and then onBack() on the keypad
 * layer. Action 4 calls resume(), asks PromoManager for a feed and opens shop 0 in IapMenuLayer.
 * Any other action is ignored. Every touch goes to the base class and is consumed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.gllib.iap.IapBridge;

public final class OptionsScreen extends SoundControlPanel {
	public OptionsScreen(int index, short[][] def) {
		super(index, def);
		markLoading();
	}

	public static OptionsScreen getOptionsScreen() {
		return (OptionsScreen) ScreenManager.getScreen(128);
	}

	@Override
	public final void onHit(int action) {
		switch (action) {
			case 3:
				resume();
				KeypadLayer.getInstance().onBack();
				break;
			case 4: {
				resume();
				PromoManager promo = PromoManager.getInstance();
				promo.requestFeed();
				IapMenuLayer.getInstance().openShop(0);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public final boolean onTouchDown(float x, float y) {
		super.onTouchDown(x, y);
		return true;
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
}
