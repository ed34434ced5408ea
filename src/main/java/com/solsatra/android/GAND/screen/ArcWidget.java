/*
 * Draws a filled arc in a colour taken from its data array and hit-tests a point against its box.
 * draw saves the renderer's current packed colour, sets its own, draws, then restores the saved
 * colour so later elements keep theirs.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.camera.BatchRenderer;

public final class ArcWidget extends GuiElement
{
	private int startAngle = 0;
	private int sweepAngle = 360;

	//------------------------------------------------------------------------------------------
	public ArcWidget(int technique, short[] data)
	{
		super(technique, data);
		setActive(true);
	}

	//------------------------------------------------------------------------------------------
	@Override
	public final boolean containsRect(int offsetX, int offsetY, int x, int y)
	{
		// The box starts at the element's position plus the offsets and spans data[6] (through
		// getHeight) horizontally and data[7] vertically.
		return GeomUtil.isInRect(x, y, getX() + offsetX, getY() + offsetY, getHeight() + getX() + offsetX, data[7] + getY() + offsetY);
	}

	//------------------------------------------------------------------------------------------
	@Override
	public final int getHeight()
	{
		return data[6];
	}

	//------------------------------------------------------------------------------------------
	@Override
	public final boolean draw(float x, float y)
	{
		int lastColor = BatchRenderer.getPackedColor();

		// Masking with 0xFF turns a negative short into its low byte; for example a = 0x80, r =
		// 0xFF, g = b = 0 packs to 0x80FF0000.
		int r = data[8] & 0xFF;
		int g = data[9] & 0xFF;
		int b = data[10] & 0xFF;
		int a = data[11] & 0xFF;
		int argb = a << 24 | r << 16 | g << 8 | b;
		BatchRenderer.setColorRgb(argb);
		BatchRenderer.fillArc(getX() + x, getY() + y, data[6], data[7], 0, sweepAngle);
		BatchRenderer.setColorRgb(lastColor);
		return false;
	}
}
