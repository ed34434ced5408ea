/*
 * Draws one frame of a sprite sheet at a position, with optional X rotation, scale, in-frame
 * rotation and alpha. draw pushes only the transforms it needs and counts them, so exactly that
 * many are popped afterwards. After the frame it resets the tint to opaque white so the alpha does
 * not reach later draws.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.gl.shader.ShaderProgram;
import com.solsatra.gllib.anim.Sprite;

/**
 * A sprite frame drawn under its own translation and X rotation, with scale, in-frame rotation and
 * alpha. flipped lets the sheet replay its cached frame meshes.
 */
public final class FrameSprite implements Drawable {
   private Sprite drawable;
   public int frame;
   public float posX;
   public float posY;
   private float posZ;
   public float angle;
   private ShaderProgram shader;
   private float scaleX;
   private float scaleY;
   public int alpha;
   private boolean locked;
   public float rotation;
   public boolean flipped;

   public FrameSprite() {
      this.shader = null;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.alpha = 255;
      this.locked = false;
      this.frame = -1;
   }

   public FrameSprite(int spriteId, int frame) {
      this.shader = null;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.alpha = 255;
      this.locked = false;
      this.drawable = SpriteLoader.getSprite(spriteId);
      this.frame = frame;
   }

   public final void setPose(float x, float y, float z) {
      this.setPosition(x, y);
      this.posZ = z;
   }

   public final void setPosition(float x, float y) {
      this.posX = x;
      this.posY = y;
   }

   @Override
   public final void draw() {
      int pushedTransforms;
      // Example: posX 10 with angle 30 pushes a translate and a rotate, so pushedTransforms is 2
      // and both are popped.
      if(this.posX != 0.0F || this.posY != 0.0F || this.posZ != 0.0F) {
         pushedTransforms = 1;
         BatchRenderer.addTranslate(this.posX, this.posY, this.posZ);
      } else {
         pushedTransforms = 0;
      }

      if(this.angle != 0.0F) {
         BatchRenderer.addRotateX(this.angle);
         ++pushedTransforms;
      }

      this.drawable.setCacheEnabled(this.flipped);
      // Alpha is applied unless the tutorial is on, detail textures are enabled and alpha is
      // nonzero. In that case the frame draws with whatever tint is current.
      if(GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.alpha == 0) || !GameConfig.tutorialEnabled) {
         BatchRenderer.setTint(255, 255, 255, this.alpha);
      }

      this.drawable.drawFrameScaled(this.frame, 0.0F, 0.0F, this.scaleX, this.scaleY, this.rotation);
      BatchRenderer.setTint(255, 255, 255, 255);
      BatchRenderer.popTransforms(pushedTransforms);
   }

   public final void setScale(float scaleX, float scaleY) {
      this.scaleX = scaleX;
      this.scaleY = scaleY;
   }
}
