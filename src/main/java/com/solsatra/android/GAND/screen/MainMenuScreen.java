/*
 * A menu panel whose static buttonBounds array is shared with ItemDetailScreen. onBack() clears
 * claimed, subscribes to resource changes and locks input. resume() clears flow and, when running,
 * unsubscribes, unlocks input and unlocks the camera before the base resume. Action 17 toggles the
 * visibility of children 4 to 16 and 18 to 22. When GameConfig.mipmapsEnabled is on, children 7 to
 * 11 and 18 to 22 stay hidden until a touch on button 6 shows them. Action 1, onEnter3 and
 * onResourceChanged all dereference flow, so it must be set first.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.shader.CameraController;

public final class MainMenuScreen extends GroupNode implements EnterExitListener, ResourceListener {
	/**
	 * Six floats, set once at class load: slots 0 to 2 are 0, slots 3 and 4 are 70 * lodBias and
	 * slot 5 is 50 * lodBias. A lodBias of 1.5 gives 105, 105 and 75. ItemDetailScreen.setItemId
	 * later overwrites slots 3 to 5 with screen-scaled values.
	 */
	public static float[] buttonBounds;

	static {
		float scale = GameConfig.lodBias;
		buttonBounds = new float[] { 0.0f, 0.0f, 0.0f, 70.0f * scale, 70.0f * scale, 50.0f * scale };
	}
	public ResultScreen flow;
	/**
	 * Latched by action 17 and cleared only by onBack(). While true, button 3 follows child 4's
	 * visibility.
	 */
	private boolean claimed;

	public MainMenuScreen(int index, short[][] def) {
		super(index, def);
		this.claimed = false;
		this.setEffects(14, 13);
		this.markLocked();
		this.markDone();
	}

	/**
	 * Hides children 7 to 11 and 18 to 22 and puts button 6 on image 6. The button 6 branch of
	 * onTouchDown reverses this, using image 2.
	 */
	private void hideGroupA() {
		for (int idx = 7; idx <= 11; idx++)
			children[idx].setActive(false);
		for (int idx = 18; idx <= 22; idx++)
			children[idx].setActive(false);
		this.getButton(6).setImageId(6);
	}

	public static MainMenuScreen getMainMenuScreen() {
		return (MainMenuScreen) ScreenManager.getScreen(37);
	}

	/**
	 * Hides child 12 and puts button 13 on image 6. The button 13 branch of onTouchDown reverses
	 * this.
	 */
	private void hideGroupB() {
		children[12].setActive(false);
		this.getButton(13).setImageId(6);
	}

	@Override
	public final void onResourceChanged(int i) {
		// Relies on flow being set while subscribed. resume() nulls flow, and when running it
		// unsubscribes in the same call.
		this.flow.updateButtons(this);
	}

	@Override
	public final void resume() {
		this.flow = null;
		// The listener removal, input unlock and camera unlock are skipped when not running. flow
		// is cleared either way.
		if (this.running) {
			Resources2.removeListener(this);
			this.unlockInput();
			CameraController.setLocked(false);
		}
		super.resume();
	}

	@Override
	public final void onHit(int action) {
		if (action == 17) {
			SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
			// claimed takes button 3's visibility only while it is false and child 4 is visible.
			// Once true, it stays true until onBack().
			if (children[4].isVisible() && !this.claimed) {
				this.claimed = this.getButton(3).isVisible();
			}
			// These 52 values are replaced with 51 below when child 4 ends up visible.
			this.getTextItem(17).setValue(7, 52);
			this.getTextItem(17).setValue(9, 52);
			if (GameConfig.mipmapsEnabled) {
				this.getButton(13).setImageId(2);
				this.getButton(24).setActive(true);
			}
			// Each child 4 to 16 flips its visibility, except that children 7 to 11 are forced off
			// in mipmaps mode. flag then reads child 4's state after the flip.
			for (int idx = 4; idx <= 16; idx++) {
				Widget w;
				boolean vis;
				if (GameConfig.mipmapsEnabled && idx >= 7 && idx <= 11) {
					w = children[idx];
					vis = false;
				} else {
					w = children[idx];
					vis = !children[idx].isVisible();
				}
				w.setActive(vis);
			}
			boolean flag = children[4].isVisible();
			if (this.claimed) {
				this.getButton(3).setActive(flag);
			}
			this.getLayout(12).setActive(!flag);
			for (int idx = 18; idx <= 22; idx++) {
				children[idx].setActive(!children[idx].isVisible());
			}
			// In mipmaps mode the flip just made is overridden, so children 18 to 22 always end
			// hidden.
			if (GameConfig.mipmapsEnabled) {
				for (int idx = 18; idx <= 22; idx++) {
					children[idx].setActive(false);
				}
			}
			// When child 4 ends visible, mipmaps mode also hides button 24 and both groups. Text
			// item 17 gets 51 in place of 52.
			if (flag) {
				if (GameConfig.mipmapsEnabled) {
					this.getButton(24).setActive(false);
					this.hideGroupA();
					this.hideGroupB();
				}
				this.getTextItem(17).setValue(7, 51);
				this.getTextItem(17).setValue(9, 51);
			}
		} else if (action == 1) {
			// The same steps as onEnter3: finish the flow, then close.
			this.flow.onFinish();
			this.resume();
		}
	}

	@Override
	public final void onIdle(int i) {
		if (i == 1 && this.getTextItem(1).isSelected()) {
			SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
		}
	}

	@Override
	public final boolean onTouchDown(float x, float y) {
		// Runs only in mipmaps mode with buttons 13 and 6 both visible. Each test checks the
		// active pointer against a rect in tmpInts read as left, top, right, bottom, with edges
		// inclusive. Both rects are tested in turn, so a point inside both runs both branches,
		// button 6 last.
		if (GameConfig.mipmapsEnabled && this.getButton(13).isVisible() && this.getButton(6).isVisible()) {
			this.getButton(13).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
			if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0]
				&& PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2]
				&& PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1]
				&& PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
				this.hideGroupA();
				children[12].setActive(true);
				this.getButton(13).setImageId(2);
			}
			this.getButton(6).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
			if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0]
				&& PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2]
				&& PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1]
				&& PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
				this.hideGroupB();
				for (int idx = 7; idx <= 11; idx++) {
					children[idx].setActive(true);
				}
				for (int idx = 18; idx <= 22; idx++) {
					children[idx].setActive(true);
				}
				this.getButton(6).setImageId(2);
			}
		}
		// The base handler still runs after these tests, and the touch is always consumed.
		super.onTouchDown(x, y);
		return true;
	}

	@Override
	public final void onBack() {
		super.onBack();
		this.claimed = false;
		Resources2.addListener(this);
		this.lockInput();
	}

	@Override
	public final boolean onTouchMove(float x, float y) {
		super.onTouchMove(x, y);
		return true;
	}

	@Override
	public final boolean onTouchUp(float x, float y) {
		super.onTouchUp(x, y);
		// A release outside both button 0 and text item 17 closes the panel.
		if (this.isPointerOutside()) {
			this.resume();
		}
		return true;
	}

	@Override
	public final boolean isPointerOutside() {
		// Outside unless the active pointer lies in button 0's rect or, failing that, text item
		// 17's rect. GeomUtil.tmpInts is reused for both checks and keeps whichever rect was read
		// last.
		boolean outside = true;
		this.getButton(0)
			.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
		if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0]
			&& PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2]
			&& PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1]
			&& PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
			outside = false;
		} else {
			this.getTextItem(17)
				.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
			if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0]
				&& PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2]
				&& PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1]
				&& PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
				outside = false;
			}
		}
		return outside;
	}

	@Override
	public final void onEnter3() {
		this.flow.onFinish();
		this.resume();
	}

	@Override
	public final void onExit2() {
	}
}
