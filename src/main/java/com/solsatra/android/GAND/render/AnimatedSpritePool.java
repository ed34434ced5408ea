/*
 * Lends out sprites for a single frame. acquireSprite reuses the oldest free sprite, or builds a
 * new one, and adds it to the active list; draw renders every active sprite once and moves it back
 * to the free list. Both lists are static, so every caller shares them.
 */
package com.solsatra.android.GAND.render;

import java.util.ArrayList;

import com.solsatra.android.GAND.callbacks.Drawable;

/**
 * Pool of animated sprite instances that are drawn once and then recycled.
 */
public final class AnimatedSpritePool implements Drawable
{
	private static AnimatedSpritePool instance = null;
	private static ArrayList<AnimatedSprite> activeSprites = new ArrayList<>();
	private static ArrayList<AnimatedSprite> freeSprites = new ArrayList<>();
	
	private static synchronized void createInstance()
	{
		instance = new AnimatedSpritePool();
	}
	
	public static AnimatedSpritePool getInstance()
	{
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}
	
	public static AnimatedSprite acquireSprite()
	{
		AnimatedSprite sprite;
		
		if (freeSprites.isEmpty())
		{
			sprite = new AnimatedSprite();
		}
		else
		{
			// A reused sprite keeps its earlier frameIndex and position, so the caller must set
			// them after acquiring it.
			sprite = freeSprites.remove(0);
		}
		
		activeSprites.add(sprite);
		return sprite;
	}
	
	@Override
	public void draw()
	{
		// Iterate backwards through active sprites, draw each, then release
		for (int i = activeSprites.size() - 1; i >= 0; i--)
		{
			AnimatedSprite sprite = activeSprites.get(i);
			sprite.draw();
			// Walking backwards means each removal only shrinks the part already visited, and the
			// active list is empty once the loop ends.
			activeSprites.remove(sprite);
			freeSprites.add(sprite);
		}
	}
}
