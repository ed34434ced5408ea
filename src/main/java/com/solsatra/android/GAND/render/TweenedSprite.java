/*
 * A Sprite whose base scale can be driven by a tween. startTween hands the one-element from and to
 * arrays to GeomUtil.startTweenArrays over the given duration. Once tweening is set, select passes
 * tweenFrom[0] to setBaseScale before the inherited scale update, so the new base applies in the
 * same frame.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec3;

public final class TweenedSprite extends Sprite {
   private boolean tweening = false;
   private float[] tweenFrom = new float[]{0.0F};
   private float[] tweenTo = new float[]{0.0F};

   public TweenedSprite(int spriteId, int frame, Vec3 offset) {
      super(spriteId, frame, offset);
   }

   @Override
   public final void select(int elapsed) {
      if(this.tweening) {
         this.setBaseScale(this.tweenFrom[0]);
      }

      super.select(elapsed);
   }

   public final Tween startTween(float from, float to, int duration, TweenListener listener) {
      this.tweenFrom[0] = from;
      this.tweenTo[0] = to;
      this.tweening = true;
      return GeomUtil.startTweenArrays(this.tweenFrom, this.tweenTo, 0, (float) duration, 0.0F, listener);
   }
}
