/*
 * Shows a vertically scrolling list of texts looked up by id, clipped between the frame caps.
 * loadItems must run after items is filled and before draw, because it measures each text into
 * itemOffsets and itemSizes and resets the scroll position. update moves scrollOffset either by
 * one step or by a decaying speed and wraps it. draw lays out and draws only the items that
 * overlap the visible window.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.BitmapFont;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public final class ScrollList extends GuiElement
{
	/**
	 * After each update this lies between -totalLength and the screen height minus frameCap.
	 */
	private int scrollOffset;
	private int totalLength;
	ArrayList<Integer> items;
	/**
	 * Added to an int each update, so the fraction is truncated; a speed of 0.9 moves nothing.
	 */
	float speed = 0;
	private int[] itemOffsets;
	private int[] itemSizes;
	int delay;

	//--------------------------------------------------------------------------------------------------
	public ScrollList(int technique, short[] data)
	{
		super(technique, data);
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public final void update(int deltaTime_ms, int cursorX, int cursorY)
	{
		// a negative delay scrolls automatically, otherwise the remaining speed decays
		if (delay < 0)
		{
			if (scrollOffset < -(this.totalLength + GLLib.getScreenHeight() * 3))
				scrollOffset = GLLib.getScreenHeight() - GameConfig.frameCap;
			scrollOffset--;
		}
		else
		{
			delay -= deltaTime_ms;
			scrollOffset += speed;
			// Speeds above 0.5 or below -1 lose a tenth per update (10, 9, 8.1). A negative speed
			// then settles at -1 and the list keeps drifting, while a small positive one stops at
			// 0.
			if (speed > 0.5d || speed < -1.f)
			{
				speed -= 0.1f * speed;
			}
			else if (speed < 0)
			{
				speed = -1;
			}
			else
				speed = 0;
		}
		// Past the bottom the list restarts fully above, and once fully above it restarts at the
		// bottom.
		if(scrollOffset > GLLib.getScreenHeight() - GameConfig.frameCap)
			scrollOffset = -this.totalLength;
		else if(scrollOffset<-this.totalLength)
			scrollOffset = GLLib.getScreenHeight() - GameConfig.frameCap;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public final int getHeight()
	{
		return data[6];
	}

	//--------------------------------------------------------------------------------------------------
	void loadItems()
	{
		totalLength = 0;
		int n = items.size();
		itemOffsets = new int[n];
		itemSizes = new int[n];
		for (int i = 0; i < n; i++)
		{
			int itemId = items.get(i);
			String text;
			// this entry is composed from a text holder and the application version
			if (itemId == 0x6801)
			{
				MessageBuilder builder = TextManager.getTextHolder(itemId);
				String version = GeomUtil.getAppVersion();
				text = builder.appendString(version).build();
			}
			else
				text = TextManager.getText(itemId);
			// Items with null text keep offset and size 0 and add nothing to totalLength.
			if (text != null)
			{
				BitmapFont font = FontManager.getSecondaryFontSprite();
				short[] layout = font.buildLayout(text, getHeight(), GLLib.getScreenHeight() - GameConfig.frameCap, false, 1);
				short height = layout[0];
				// Item height is layout[0] times (ascent + lineGap); for example 3 × (20 + 4) =
				// 72.
				int itemSize = font.ascent * height + font.lineGap * height;
				itemOffsets[i] = totalLength;
				totalLength += itemSize;
				itemSizes[i] = itemSize;
			}
		}
		scrollOffset = GLLib.getScreenHeight() - GameConfig.frameCap;
		delay = 0;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public final boolean draw(float x, float y)
	{
		BitmapFont font = FontManager.getSecondaryFontSprite();
		// Visible window in list coordinates. With getY() 0, scrollOffset -100 and a view 500
		// high, the window is 100..600, and an offset in that range appears on screen at offset -
		// 100.
		int startY = getY() - scrollOffset;
		int endY = getY() + (GLLib.getScreenHeight() - GameConfig.frameCap) - scrollOffset;
		int n = items.size();
		// The clip is reset to the full screen after the loop so later elements are not cut off.
		BatchRenderer.setClip(0, GameConfig.frameCap, GLLib.getScreenWidth(),  GLLib.getScreenHeight() - 2 * GameConfig.frameCap);
		for (int i = 0; i < n; i++)
		{
			if (itemOffsets[i] < endY && itemOffsets[i] + itemSizes[i] > startY)
			{
				int itemId = items.get(i);
				String text;
				if (itemId == 0x6801)
					text = TextManager.getTextHolder(itemId).appendString(GeomUtil.getAppVersion()).build();
				else
					text = TextManager.getText(itemId);
				if (text != null)
				{
					font.drawLayout(text, font.buildLayout(text, getHeight(),  GLLib.getScreenHeight() - GameConfig.frameCap, false, 1), getX() + getHeight()/2, getY() + itemOffsets[i] + scrollOffset, 0, -1, 1, -1);
				}
			}
		}
		BatchRenderer.setClip(0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight());
		return true;
	}
}
