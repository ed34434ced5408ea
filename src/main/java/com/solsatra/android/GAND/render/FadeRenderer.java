/*
 * Fills a 1000-by-1000 rectangle centred on the target entity, using colour 255,255,255 with
 * fourth component 0 at depth offset -6, then resets the offset to 0 for later draws.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;

/**
 * Draws a white rectangle centred on an entity.
 */
public final class FadeRenderer implements Drawable
{
	private GameEntity target;
	private int height;
	private int width;
	
	public FadeRenderer(GameEntity target)
	{
		this.target = target;
		this.height = 500;
		this.width = 500;
	}
	
	@Override
	public void draw()
	{
		BatchRenderer.setColor(255, 255, 255, 0);
		BatchRenderer.setDepthOffset(-6f);
		// The x half-extent is height and the y half-extent is width; both are 500, so x runs from
		// getX()-500 to getX()+500.
		BatchRenderer.fillRect(
				this.target.getX() - this.height,
				this.target.getY() - this.width,
				this.height << 1,
				this.width << 1);
		BatchRenderer.setDepthOffset(0);
	}
}
