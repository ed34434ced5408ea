/*
 * Declares the contract for screen elements: per-frame update with elapsed milliseconds and cursor
 * position, drawing at an offset, hit tests, selection, highlight and focus changes, offsets and
 * activation. The only state kept here is an alpha value, which subclasses read through getAlpha.
 */
package com.solsatra.android.GAND.screen;

/**
 * In the overrides shown, containsRect is a point hit test: ArcWidget takes its first two
 * arguments as offsets and its last two as the point. The boolean draw returns is false in
 * ArcWidget and true in ScrollList.
 */
public abstract class Widget
{
	/**
	 * Starts at 255, the value EffectWidget treats as fully opaque.
	 */
	private int alpha = 255;

	//------------------------------------------------------------------------------------------
	public abstract void setSelected(boolean selected);

	//------------------------------------------------------------------------------------------
	public void setAlpha(int alpha)
	{
		// Stored as given, with no clamping; EffectWidget applies any value below 0xFF to its
		// model while drawing.
		this.alpha = alpha;
	}

	//------------------------------------------------------------------------------------------
	public abstract Widget setHighlighted(boolean enabled);

	//------------------------------------------------------------------------------------------
	public abstract void onFocusLost();

	//------------------------------------------------------------------------------------------
	public abstract int getX();

	//------------------------------------------------------------------------------------------
	public abstract int getY();

	//------------------------------------------------------------------------------------------
	public abstract void update(int deltaTime_msec, int cursorX, int cursorY);

	//------------------------------------------------------------------------------------------
	public abstract boolean draw(float x, float y);

	//------------------------------------------------------------------------------------------
	public abstract boolean isVisible();

	//------------------------------------------------------------------------------------------
	public abstract void setActive(boolean active);

	//------------------------------------------------------------------------------------------
	public abstract boolean containsRect(int x, int y, int w, int h);

	//------------------------------------------------------------------------------------------
	public abstract void setOffsetY(int offsetY);

	//------------------------------------------------------------------------------------------
	public abstract void setOffsetX(int offsetX);

	//------------------------------------------------------------------------------------------
	public abstract void clearState();

	//------------------------------------------------------------------------------------------
	public int getAlpha()
	{
		// Returns the last value passed to setAlpha, or 255 if it was never called.
		return alpha;
	}
}
