/*
 * A Sprite that switches between two frames when highlighted and carries a ProgressRing that is
 * drawn before it. select advances the ring and fades the sprite out as the ring's first tween
 * value grows. placeOnCircle puts both the sprite and the ring on a circle around a center. draw
 * and both placement methods use the ring without a null check, so setAnimation must come first.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.gllib.math.MathUtil;

public final class ChildSprite extends Sprite {
   public ProgressRing animation;
   private int mirroredFrame;
   public boolean visible = true;
   private int normalFrame;

   public ChildSprite(int spriteId, int frame, int highlightedFrame) {
      super(spriteId, frame);
      this.normalFrame = frame;
      this.mirroredFrame = highlightedFrame;
   }

   @Override
   public final void select(int elapsed) {
      if(this.animation != null) {
         this.animation.select(elapsed);
         boolean hasTween;
         if(this.animation.activeTween != null) {
            hasTween = true;
         } else {
            hasTween = false;
         }

         if(hasTween) {
            // A tween value of 55 gives alpha 200; with no active tween the sprite is fully
            // opaque.
            this.alpha = 255 - (int)this.animation.tweenValue[0];
         } else {
            this.alpha = 255;
         }
      }

   }

   public final void setAnimation(ProgressRing animation) {
      this.animation = animation;
      this.animation.scale = this.scale;
      this.animation.setPosition(this.position.x, this.position.y, this.position.z);
   }

   @Override
   public final void setHighlighted(boolean highlighted) {
      int newFrame;
      if(highlighted) {
         newFrame = this.mirroredFrame;
      } else {
         newFrame = this.normalFrame;
      }

      this.frame = newFrame;
   }

   public final void placeOnCircle(float centerX, float centerY, float z, float radius, float angleDegrees) {
      // Degrees become radians through MathUtil.piApprox; at 90 degrees the point sits radius
      // units along +y from the center.
      float x = MathUtil.cos(MathUtil.piApprox * angleDegrees / 180.0F) * radius + centerX;
      float y = MathUtil.sin(MathUtil.piApprox * angleDegrees / 180.0F) * radius + centerY;
      this.translate(x, y, z);
      this.animation.setPosition(x, y, z);
   }

   public final void placeAtDefaultAngle(float centerX, float centerY, float z, float radius) {
      // Adding 180 to the city view's yaw puts the sprite on the side of the center opposite the
      // yaw direction.
      this.placeOnCircle(centerX, centerY, z, radius, CityManager.getInstance().cityView.yaw + 180.0F);
   }

   @Override
   public final void draw() {
      if(this.visible) {
         this.animation.draw();
         super.draw();
      }

   }
}
