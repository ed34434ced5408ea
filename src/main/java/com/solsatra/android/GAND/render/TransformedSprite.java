/*
 * Draws an animation player inside its own transform block: an optional translation, rotations
 * about Z and then X, a depth offset taken from the player's z, and a tint. Only nonzero
 * transforms are pushed and counted, so popTransforms removes exactly those. Tint and blend mode
 * are reset only if a tint was applied. reset clears every local setting before the player's own
 * reset, which SpritePool relies on when it recycles players.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.anim.AnimationPlayer;

/**
 * An animation player drawn with its own translation, Z and X rotation, depth offset and optional
 * tint. Each BatchRenderer state it changes is put back after the frame is rendered.
 */
public final class TransformedSprite extends AnimationPlayer implements Drawable {
   private float rotationX;
   private float rotationY;
   private float offsetX;
   private float offsetY;
   public float offsetZ;
   private int tintR = 255;
   private int tintG = 255;
   private int tintB = 255;

   /**
    * The pivot is truncated into the inherited integer x, y and z. z later becomes the depth
    * offset, so 2.9 gives depth 2.
    */
   public final void setPivot(float pivotX, float pivotY, float pivotZ) {
      this.x = (int)pivotX;
      this.y = (int)pivotY;
      this.z = (int)pivotZ;
   }

   public final void setTranslation(float translateX, float translateY) {
      this.offsetX = translateX;
      this.offsetY = translateY;
   }

   @Override
   public final void reset() {
      this.rotationX = 0.0F;
      this.rotationY = 0.0F;
      this.offsetX = 0.0F;
      this.offsetY = 0.0F;
      this.offsetZ = 0.0F;
      this.tintR = 255;
      this.tintG = 255;
      this.tintB = 255;
      super.reset();
   }

   @Override
   public final void draw() {
      boolean untinted = false;
      int pushedTransforms;
      // Example: an offset of (0, 5, 0) with setSpin(0, 30) pushes a translate and a Z rotation,
      // so 2 transforms are popped.
      if(this.offsetX != 0.0F || this.offsetY != 0.0F || this.offsetZ != 0.0F) {
         pushedTransforms = 0 + 1;
         BatchRenderer.addTranslate(this.offsetX, this.offsetY, this.offsetZ);
      } else {
         pushedTransforms = 0;
      }

      if(this.rotationY != 0.0F) {
         BatchRenderer.addRotateZ(this.rotationY);
         ++pushedTransforms;
      }

      if(this.rotationX != 0.0F) {
         BatchRenderer.addRotateX(this.rotationX);
         ++pushedTransforms;
      }

      BatchRenderer.setDepthOffset(this.z);
      if(this.tintR == 255 && this.tintG == 255 && this.tintB == 255) {
         untinted = true;
      } else {
         BatchRenderer.setBlendMode(5);
         BatchRenderer.setTint(this.tintR, this.tintG, this.tintB, 255);
         untinted = false;
      }

      this.render();
      if(!untinted) {
         BatchRenderer.setBlendMode(0);
         BatchRenderer.setTint(255, 255, 255, 255);
      }

      // The depth offset is cleared to 0 on every draw so later drawables are not shifted.
      BatchRenderer.setDepthOffset(0.0F);
      if(pushedTransforms > 0) {
         BatchRenderer.popTransforms(pushedTransforms);
      }

   }

   public final void setTint(int red, int green, int blue) {
      this.tintR = red;
      this.tintG = green;
      this.tintB = blue;
   }

   public final void setSpin(float angleX, float angleZ) {
      this.rotationX = angleX;
      this.rotationY = angleZ;
   }
}
