/*
 * Draws one bone of a skeleton, chosen by spriteId, at this object's own position and Z rotation,
 * with an optional reduced alpha; resetTimer stores a fresh random delay.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.camera.Skeleton;

public final class AnimatedModel implements Drawable {
   public float posX;
   public float posY;
   public float posZ;
   public float scaleX;
   public float scaleY;
   public float scaleZ;
   public float rotation;
   public float depth;
   public float fadeTime;
   public float elapsed;
   public float speed;
   public float phase;
   public float startTime;
   public float delay;
   private int randomDelay;
   public Skeleton model;
   public int alpha;
   public int repeatCount;
   public boolean paused;
   private int spriteId;
   public boolean mirrored;

   public AnimatedModel(int spriteId, int mirrorFlag) {
      this.repeatCount = 1;
      this.paused = false;
      this.spriteId = spriteId;
      // Only a flag of exactly 1 sets mirrored; 0, 2 or any other value leaves it false.
      this.mirrored = mirrorFlag == 1;
   }

   @Override
   public final void draw() {
      // Alpha is applied only below 255 and set back to 255 after drawing, so later draws of the
      // same model start opaque.
      if (this.alpha < 255) {
         ModelCache.setAlpha(this.model, this.alpha);
      }

      this.model.setPosition(this.posX, this.posY, this.posZ);
      this.model.setRotation(0.0F, 0.0F, this.depth);
      this.model.drawBone(this.spriteId);
      if (this.alpha < 255) {
         ModelCache.setAlpha(this.model, 255);
      }

   }

   public void resetTimer() {
      // The value from GeomUtil.randomInt(500, 800) is kept both as an int and as the float delay.
      this.randomDelay = GeomUtil.randomInt(500, 800);
      this.delay = (float)this.randomDelay;
   }
}
