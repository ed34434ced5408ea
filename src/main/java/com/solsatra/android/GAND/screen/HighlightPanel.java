/*
 * onSuspend takes child sprite 0, sets its image and animation ids from slotX and slotY (the
 * latter cast to short), and then hides it. onStart2 only clears parentPanel.
 */
package com.solsatra.android.GAND.screen;

public final class HighlightPanel extends GroupNode
{
	private int slotX = -1;
	private int slotY = -1;
	private AnimatedSprite highlight = null;
	private GroupNode parentPanel = null;

	public HighlightPanel(int i, short[][] sArr)
	{
		super(i, sArr);
	}

	@Override
	public final void onStart2()
	{
		parentPanel = null;
	}

	@Override
	public final void onSuspend()
	{
		highlight = getChildAsSprite(0);
		highlight.setImageId(this.slotX);
		highlight.setAnimId((short) this.slotY);
		highlight.setActive(false);
	}
}
