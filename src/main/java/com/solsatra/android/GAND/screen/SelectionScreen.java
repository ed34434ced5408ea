/*
 * A group that passes itself to resultListener when action 0 hits and a listener is set. Copies
 * from setHighlighted leave both private fields at their defaults, null and false. onSuspend
 * resets button 1's value for key 0 to -1 and label 2's text to 16795.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.callbacks.Callback;

public final class SelectionScreen extends GroupNode {
	private boolean selected;
	private Callback resultListener;

	public SelectionScreen(int index, short[][] def) {
		super(index, def);
		selected = false;
	}
	private SelectionScreen(SelectionScreen src, boolean hovered) {
		super(src, hovered);
	}

	@Override
	public final Widget setHighlighted(boolean hovered) {
		return new SelectionScreen(this, hovered);
	}

	@Override
	public final void onHit(int action) {
		if (action == 0 && this.resultListener != null) {
			resultListener.onResult(this);
		}
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();
		getButton(1).setValueByKey(0, -1);
		getLabel(2).setIndexText(16795);
	}
}
