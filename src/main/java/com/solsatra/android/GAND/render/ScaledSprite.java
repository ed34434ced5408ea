/*
 * An AnimationPlayer drawn by rendering itself; SpritePool reads scaleByTime and timeScale to
 * rescale it with the city zoom.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.gllib.anim.AnimationPlayer;

public class ScaledSprite extends AnimationPlayer implements Drawable {
   public boolean scaleByTime = true;
   public float timeScale = 1.0F;

   @Override
   public final void draw() {
      this.render();
   }
}
