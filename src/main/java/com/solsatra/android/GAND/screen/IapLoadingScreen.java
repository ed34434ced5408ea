/*
 * A frozen overlay used while a purchase is in progress. It consumes every touch and polls
 * PromoManager for the purchase on each update. It calls resume() on itself once it has stayed up
 * past a timeout. onBack() shows it and resume() hides it, going by the debug text each logs. Both
 * reset the timer, and resume() also plays sound 75.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.gllib.GLLib;

public final class IapLoadingScreen extends GroupNode {
	/**
	 * Sum of dt since the last onBack() or resume(); update() compares it with 120000.
	 */
	private int elapsed;

	public IapLoadingScreen(int index, short[][] def) {
		super(index, def);
		setFrozen();
	}

	public static IapLoadingScreen getIapLoadingScreen() {
		return (IapLoadingScreen) ScreenManager.getScreen(135);
	}

	@Override
	public final void resume() {
		if (PromoManager.getInstance().debugEnabled) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			PromoManager.getInstance().debugLog("call GUILayer_IAP_Loading Hide() < " + stack[2].getMethodName()
				+ " < " + stack[3].getMethodName() + " < " + stack[4].getMethodName());
		}

		super.resume();
		// The second argument is half the screen width, so 1280 gives 640.
		SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
		elapsed = 0;
	}

	@Override
	public final boolean onTouchDown(float x, float y) {
		// This handler and the two other touch handlers return true without calling the base
		// class, so no touch reaches widgets beneath the overlay.
		return true;
	}

	@Override
	public final void onBack() {
		if (PromoManager.getInstance().debugEnabled) {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			PromoManager.getInstance().debugLog("call GUILayer_IAP_Loading Show() < " + stack[2].getMethodName()
				+ " < " + stack[3].getMethodName() + " < " + stack[4].getMethodName());
		}

		super.onBack();
		elapsed = 0;
	}

	@Override
	public final boolean onTouchMove(float x, float y) {
		return true;
	}

	@Override
	public final boolean onTouchUp(float x, float y) {
		return true;
	}

	@Override
	public final void update(int dt, int maxDt, int sleep) {
		super.update(dt, maxDt, sleep);
		// The purchase being waited for is credited once the store answers it.
		PromoManager.getInstance().checkPurchase();
		elapsed += dt;
		// The test is strictly greater than. With dt of 16 on every update, 7500 updates reach
		// exactly 120000 and do nothing. The 7501st reaches 120016 and calls resume(), which sets
		// elapsed back to 0.
		if (elapsed > 120000) {
			resume();
		}
	}
}
