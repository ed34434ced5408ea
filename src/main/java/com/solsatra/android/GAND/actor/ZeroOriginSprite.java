/*
 * A TileHitTester built from an InputState whose getX and getY always report 0, whatever the
 * superclass would otherwise return.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.listener.TileHitTester;

public final class ZeroOriginSprite extends TileHitTester
{
	public ZeroOriginSprite(BoardController controller, InputState state)
	{
		super(state);
	}

	@Override
	public final float getX()
	{
		return 0.0f;
	}

	@Override
	public final float getY()
	{
		return 0.0f;
	}
}
