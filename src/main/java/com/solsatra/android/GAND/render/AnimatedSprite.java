package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;

/**
 * Simple animated sprite display object.
 */
public final class AnimatedSprite implements Drawable
{
	private Sprite frameSet;
	public int frameIndex;
	public float posX;
	public float posY;
	private Texture texture;
	
	/**
	 * The texture is fetched once here, so every frame drawn later must come from this texture.
	 */
	public AnimatedSprite()
	{
		// Load sprite from resource slot 8
		this.frameSet = SpriteLoader.getSprite(8);
		
		// Get the first texture from the loaded sprite
		this.texture = this.frameSet.getTexture(0, 0);
		
		// Default frame index
		this.frameIndex = 142;
	}
	
	@Override
	public void draw()
	{
		// Get module ID for the current frame
		int moduleId = this.frameSet.getModuleIdAt(this.frameIndex, 0);
		
		// Get module bounds
		int modX = this.frameSet.getModuleMinX(moduleId);
		int modY = this.frameSet.getModuleMinY(moduleId);
		int modW = this.frameSet.getModuleWidth(moduleId);
		int modH = this.frameSet.getModuleHeight(moduleId);
		
		// Draw the texture region at the sprite's position
		BatchRenderer.drawTextureRegion(
				this.texture,
				modX, modY, modW, modH,
				this.posX, this.posY,
				0x03);
	}
}
