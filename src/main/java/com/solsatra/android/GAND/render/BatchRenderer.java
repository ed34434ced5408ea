package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;

/**
 * Draws a chosen subset of bones from one skeleton. Alpha and tint are applied to the skeleton
 * only for this draw.
 */
public final class BatchRenderer implements Drawable {
   public static BatchRenderer instance = new BatchRenderer();
   public Skeleton skeleton;
   public int[] indices;
   public boolean forceVisible;
   public int alpha;
   public int tintR;
   public int tintG;
   public int tintB;
   public boolean tinted;

   public BatchRenderer() {
      this.skeleton = (new NodeRenderer()).node;
      this.alpha = 255;
      this.tinted = false;
   }

   @Override
   public final void draw() {
      if(this.alpha < 255) {
         ModelCache.setAlpha(this.skeleton, this.alpha);
      }

      if(this.tinted) {
         ModelCache.setPartState(this.skeleton, this.tintR, this.tintG, this.tintB);
      }

      // indices must be set before draw; each entry indexes skeleton.bones.
      int count = this.indices.length;

      for(int i = 0; i < count; ++i) {
         Skeleton skeleton = this.skeleton;
         int boneIndex = this.indices[i];
         Material material = skeleton.bones[boneIndex].material;
         // Bones with materials 1, 3 or 128 are skipped while lens flares are on, material 128 also on low-memory devices
         if((!DeviceProfile.lensFlareEnabled || this.forceVisible || GameConfig.reflectionsEnabled || MaterialTable.getMaterial(3) != material && MaterialTable.getMaterial(128) != material && MaterialTable.getMaterial(1) != material) && (!DeviceProfile.isLowMemory || MaterialTable.getMaterial(128) != material)) {
            this.skeleton.drawBone(this.indices[i]);
         }
      }

      // White and full alpha are restored so later draws of the skeleton are not affected.
      if(this.tinted) {
         ModelCache.setPartState(this.skeleton, 255, 255, 255);
      }

      if(this.alpha < 255) {
         ModelCache.setAlpha(this.skeleton, 255);
      }

   }
}
