/*
 * When a placement ends, the listener clears the owning screen's placed cards and drops focus from
 * its tray if present. It then zeroes the spacing of scroll child 18, recomputes its bounds and
 * reverts the screen to its previous state; onEnd does nothing.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.listener.BeginEndListener;

final class ClearListListener implements BeginEndListener
{
	private BoardPlacementScreen owner;

	public ClearListListener(BoardPlacementScreen screen)
	{
		owner = screen;
	}

	@Override
	public final void onBegin()
	{
		owner.placedCards.clear();
		if (owner.tray != null)
		{
			owner.tray.onFocusLost();
		}
		ScrollContainer scroll = owner.getScrollChild(18);
		scroll.setSpacing(0, 0);
		scroll.computeBounds();
		owner.revertToPreviousState(true);
	}

	@Override
	public final void onEnd()
	{
	}
}
