/*
 * A sprite frame placed in 3D whose scale follows the city view's zoom and whose vertical offset
 * can oscillate. select recomputes the scale and, once startFade has run, the offset's z. draw
 * renders at position plus offset. If setHighlighted(true) was called since the last draw, that
 * draw is dimmed and shrunk.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.camera.BatchRenderer;

public class Sprite implements Drawable, Selector {
   private Vec3 offset = new Vec3();
   protected Vec3 position = new Vec3();
   public float scale = GameConfig.textureScaleX;
   private float baseScale = GameConfig.textureScaleY;
   private int fadeDuration;
   private float fadeFrom;
   private float fadeTo;
   public int frame;
   public int alpha;
   public com.solsatra.gllib.anim.Sprite drawable;
   public static boolean forceScale = false;
   private boolean highlighted;
   private boolean fading = false;

   public Sprite(int spriteId, int frame) {
      this.drawable = SpriteLoader.getSprite(spriteId);
      this.frame = frame;
      this.alpha = 255;
      // select reads cityView, so scale keeps GameConfig.textureScaleX until a city view exists
      // and select runs.
      if(CityManager.getInstance().cityView != null) {
         this.select(0);
      }

   }

   public Sprite(int spriteId, int frame, Vec3 offset) {
      this(spriteId, frame);
      this.offset = offset;
   }

   @Override
   public void select(int elapsed) {
      // Keep the on-screen size roughly constant as the city view zooms
      this.scale = this.baseScale / ((CityManager.getInstance().cityView.getScale() + 1.0F) / 2.0F);
      // The fade settings move the sprite's height, not its alpha. offset.z follows
      // GeomUtil.oscillate over fadeDuration between fadeFrom and fadeTo.
      if(this.fading) {
         float height = GeomUtil.oscillate(this.fadeDuration, this.fadeFrom, this.fadeTo);
         this.offset.z = height;
      }

   }

   public final void translate(float x, float y, float z) {
      this.position.set(this.offset.x + x, this.offset.y + y, this.offset.z + z);
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   public final void startFade(int duration, float from, float to) {
      this.fading = true;
      this.fadeDuration = duration;
      this.fadeFrom = from;
      this.fadeTo = to;
   }

   @Override
   public void draw() {
      BatchRenderer.setBlendMode(5);
      float drawScale;
      if(this.highlighted) {
         BatchRenderer.setTint(200, 200, 200, this.alpha);
      } else {
         BatchRenderer.setTint(255, 255, 255, this.alpha);
      }

      if(this.highlighted) {
         drawScale = this.scale * 0.9F;
      } else {
         drawScale = this.scale;
      }

      this.drawable.drawFrameAt(this.frame, this.position.x + this.offset.x, this.position.y + this.offset.y, this.position.z + this.offset.z, drawScale, drawScale, 0.0F);
      // State is reset only when it may differ from the default; a full-alpha, unhighlighted draw
      // leaves blend mode 5 in place.
      if(this.highlighted || this.alpha < 255) {
         BatchRenderer.setBlendMode(0);
         BatchRenderer.setTint(255, 255, 255, 255);
      }

      // Highlighting lasts for one draw only, so callers must set it again each frame.
      this.highlighted = false;
   }

   public final Vec3 getPosition() {
      return this.position;
   }

   public final void setBaseScale(float baseScale) {
      // Values below GameConfig.textureScaleY are ignored unless the static forceScale is set.
      if(baseScale >= GameConfig.textureScaleY || forceScale) {
         this.baseScale = baseScale;
      }

   }
}
