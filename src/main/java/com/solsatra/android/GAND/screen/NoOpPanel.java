/*
 * A GroupNode whose onHit ignores every button index, so hits on its children trigger nothing.
 */
package com.solsatra.android.GAND.screen;

public final class NoOpPanel extends GroupNode
{
	public NoOpPanel(int i, short[][] sArr)
	{
		super(i, sArr);
	}

	@Override
	public final void onHit(int buttonIndex)
	{
	}
}
