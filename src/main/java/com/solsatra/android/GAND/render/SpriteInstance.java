package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.TreeWindShader;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.ShaderManager;

/**
 * Draws one cached buffer of a sprite sheet, with an optional offset, tint or
 * shader effect.
 */
public final class SpriteInstance implements Drawable {
	// Reference to the shared sprite sheet
	public Sprite sprites;
	// Current frame index
	public int frameIndex;
	/**
	 * Used only as the TreeWindShader height while that shader is the overlay target.
	 */
	public float depth = 0.0F;
	/**
	 * Passed to oscillateInt to animate the alpha while fading.
	 */
	public int spriteId;
	// The blend mode index to use when rendering
	public int textureIndex = 0;
	// Tint color (RGBA)
	private int tintR = 255, tintG = 255, tintB = 255, tintA = 255;
	/**
	 * When set, the tint, blend mode and fading are not applied.
	 */
	public Shader overlayTarget = null;
	// Vertical offset for positioning (x, y, z components)
	private Vec3 offset;
	/**
	 * Whether the alpha is animated over time
	 */
	public boolean fading = false;
	
	/**
	 * Creates a sprite instance with no sprite sheet (invisible placeholder)
	 */
	public SpriteInstance() {
		this.sprites = null;
		// -1 means no cached slot. draw, release and flush then do nothing.
		this.frameIndex = -1;
	}
	
	/**
	 * Creates a sprite instance with the given sheet and frame
	 */
	public SpriteInstance(Sprite sprites, int frameIndex) {
		this.sprites = sprites;
		this.frameIndex = frameIndex;
	}
	
	/**
	 * Sets the offset applied while drawing; only y is used.
	 */
	public final void setVerticalOffset(float x, float y, float z) {
		// x and z are ignored, so the offset is always (0, y, 0).
		if (this.offset == null) {
			this.offset = new Vec3(0.0F, y, 0.0F);
		} else {
			this.offset.set(0.0F, y, 0.0F);
		}
	}

	/**
	 * Draws the cached buffer with the offset, then either through the shader
	 * effect or with the tint and blend mode.
	 */
	@Override
	public final void draw() {
		if (this.frameIndex != -1) {
			if (this.offset != null) {
				// Paired with popTransforms(1) after drawing, so the offset does not leak into
				// later drawables.
				BatchRenderer.addTranslate(this.offset.x, this.offset.y, this.offset.z);
			}

			if (this.overlayTarget != null) {
				// Use the shader override for overlay effects (e.g. tree wind)
				ShaderManager.setOverride(null, this.overlayTarget);
				if (this.overlayTarget == TreeWindShader.getInstance()) {
					TreeWindShader.getInstance().heightValue = this.depth;
				}
				ShaderManager.setBatchingEnabled(true);
				this.sprites.drawCachedAt(this.frameIndex);
				ShaderManager.setBatchingEnabled(false);
			} else {
				if (this.fading) {
					// Fading overwrites the alpha each frame, replacing the alpha given to
					// setTint.
					this.tintA = GeomUtil.oscillateInt(this.spriteId, 0, 200);
				}
				
				// Apply blend mode and tint if tinted
				if (this.tintR != 255 || this.tintG != 255 || this.tintB != 255 || this.tintA != 255) {
					BatchRenderer.setBlendMode(this.textureIndex);
					
					// Alpha is kept unless the tutorial is on, detail textures are on and alpha is
					// nonzero. In that case it is forced to 255.
					if ((GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.tintA == 0)) || !GameConfig.tutorialEnabled) {
						BatchRenderer.setTint(this.tintR, this.tintG, this.tintB, this.tintA);
					} else {
						BatchRenderer.setTint(this.tintR, this.tintG, this.tintB, 255);
					}
				}

				this.sprites.drawCachedAt(this.frameIndex);

				// Same test as above, so the defaults are restored exactly when they were changed.
				if (this.tintR != 255 || this.tintG != 255 || this.tintB != 255 || this.tintA != 255) {
					BatchRenderer.setBlendMode(0);
					BatchRenderer.setTint(255, 255, 255, 255);
				}
			}

			if (this.offset != null) {
				BatchRenderer.popTransforms(1);
			}
		}
	}
	
	/**
	 * Sets the tint color
	 */
	public final void setTint(int r, int g, int b, int a) {
		this.tintR = r;
		this.tintG = g;
		this.tintB = b;
		this.tintA = a;
	}
	
	/**
	 * Needs sprites to be set. acquire reserves a fresh slot afterwards.
	 */
	public final void release() {
		if (this.frameIndex != -1) {
			this.sprites.cachedBuffers.get(this.frameIndex).release();
			this.frameIndex = -1;
		}
	}
	
	public final void acquire() {
		if (this.frameIndex == -1) {
			this.frameIndex = this.sprites.reserveCachedSlot();
		}
	}
	
	public final void flush() {
		if (this.frameIndex != -1) {
			this.sprites.cacheCurrentBuffer();
		}
	}
}
