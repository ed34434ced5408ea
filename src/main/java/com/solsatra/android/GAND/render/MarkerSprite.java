/*
 * Draws one fixed frame of sprite sheet 7 at position's x and y, with zero depth, unit scale and
 * no rotation.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.Vec2;

public final class MarkerSprite implements Drawable {
   public Vec2 position = new Vec2();
   public Vec2 velocity = new Vec2();
   public Vec2 acceleration = new Vec2();

   @Override
   public final void draw() {
      SpriteLoader.getSprite(7).drawFrameAt(157, this.position.x, this.position.y, 0.0F, 1.0F, 1.0F, 0.0F);
   }
}
