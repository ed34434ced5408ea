/*
 * Draws a texture at an integer offset and applies alpha as a tint. It draws either the whole
 * image through drawTextureRegion or, when scaled is set, through drawTextureScaled with scaleX
 * and scaleY. The tint is reset to opaque white after every draw.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.anim.Texture;

public final class ImageRenderer implements Drawable {
   public int alpha;
   public Texture image;
   public int offsetX;
   public int offsetY;
   private int sliceSize;
   public float scaleX;
   public float scaleY;
   public boolean scaled;

   public ImageRenderer(Texture image, int offsetX, int offsetY, int size) {
      this.alpha = 255;
      this.image = image;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.sliceSize = 20;
   }

   public ImageRenderer(Texture image) {
      this.alpha = 255;
      this.image = image;
   }

   public ImageRenderer() {
      this.alpha = 255;
   }

   @Override
   public final void draw() {
      BatchRenderer.getCamera();
      // The tint is set only for partial alpha. It is also skipped when the tutorial is on with
      // detail textures enabled, unless alpha is 0.
      if(this.alpha != 255 && (GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.alpha == 0) || !GameConfig.tutorialEnabled)) {
         BatchRenderer.setTint(255, 255, 255, this.alpha);
      }

      if(this.scaled) {
         BatchRenderer.drawTextureScaled(this.image, this.offsetX, this.offsetY, this.sliceSize, this.scaleX, this.scaleY);
      } else {
         BatchRenderer.drawTextureRegion(this.image, 0, 0, this.image.width, this.image.height, this.offsetX, this.offsetY, this.sliceSize);
      }

      BatchRenderer.setTint(255, 255, 255, 255);
   }
}
