/*
 * Draws one sprite frame chosen by a DropTable's kind at a fixed position, with scale and alpha.
 * The constructor passes the kind's value to DropTable.getSlotCount to get the sheet id and to
 * getBaseAmount to get the frame index. Both are therefore fixed at construction.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.BatchRenderer;

public final class StyledSprite implements Drawable {
   public float baseAngle;
   private DropTable style;
   private float posX;
   private float posY;
   public float posZ;
   private int drawableId;
   private int frameIndex;
   public int alpha;
   public float scale;

   public StyledSprite(float x, float y, float z, DropTable style) {
      this.style = style;
      this.posX = x;
      this.posY = y;
      this.posZ = z;
      int value = this.style.kind.getValue();
      this.drawableId = DropTable.getSlotCount(value);
      this.frameIndex = DropTable.getBaseAmount(value);
      this.alpha = 255;
      this.scale = 1.0F;
   }

   @Override
   public final void draw() {
      // Alpha is skipped when the tutorial is on, detail textures are enabled and alpha is
      // nonzero; the tint goes back to opaque white after the draw.
      if(GameConfig.tutorialEnabled && (!DeviceProfile.detailTexturesEnabled || this.alpha == 0) || !GameConfig.tutorialEnabled) {
         BatchRenderer.setTint(255, 255, 255, this.alpha);
      }

      SpriteLoader.getSprite(this.drawableId).drawFrameAt(this.frameIndex, this.posX, this.posY, this.posZ, this.scale, this.scale, 0.0F);
      BatchRenderer.setTint(255, 255, 255, 255);
   }
}
