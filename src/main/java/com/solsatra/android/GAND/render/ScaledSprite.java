package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.anim.AnimationPlayer;

/**
 * Pooled by SpritePool, which rescales it by timeScale over zoom while scaleByTime is set.
 */
public class ScaledSprite extends AnimationPlayer implements Drawable {
   public boolean scaleByTime = true;
   public float timeScale = 1.0F;

   public final void setSprite(com.solsatra.gllib.anim.Sprite sprite) {
      this.setData(sprite);
   }

   public final void setSource(com.solsatra.gllib.anim.Sprite sprite) {
      this.setData(sprite);
   }

   public final void setSpriteSheet(com.solsatra.gllib.anim.Sprite sprite) {
      this.setData(sprite);
   }

   @Override
   public final void draw() {
      this.render();
   }
}
