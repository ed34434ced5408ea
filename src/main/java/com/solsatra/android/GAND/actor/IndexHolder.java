/*
 * Wraps a single public int index in a GameEntity subclass.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.entity.GameEntity;

public final class IndexHolder extends GameEntity {

	public int index;
	public IndexHolder(int value)
	{
		index = value;
	}
}
