/*
 * Records the bones that use this renderer's material into one mesh and draws that mesh with an
 * adjustable alpha. buildMask does nothing unless dirty is set and the device is not low on
 * memory. When it runs, it releases the old target, records the matching bones of each entity with
 * lighting off, stores the result and clears dirty. draw writes alpha into the material's specular
 * colour for the base draw and then restores that channel to 1.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.gllib.camera.Bone;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.Quaternion;
import java.util.ArrayList;

public final class ClippedRenderer extends RenderTargetHolder {
   public boolean dirty;
   public int alpha = 255;

   public ClippedRenderer(GLHandle target, Material material) {
      super(target, material);
   }

   // Records every entity bone that uses this renderer's material into a new render target
   public final void buildMask(ArrayList<GameEntity> entities) {
      if(this.dirty && !DeviceProfile.isLowMemory) {
         MaterialTable.getMaterial(1);
         MaterialTable.getMaterial(128);
         this.releaseTarget();
         BatchRenderer.setLightingEnabled(false);
         BatchRenderer.beginRecording();

         for(int i = entities.size() - 1; i >= 0; --i) {
            GameEntity entity = entities.get(i);
            Skeleton skeleton = entity.mainLayer.node;
            int boneIndex;
            int boneEnd;
            if(entity instanceof Unit) {
               if(GameConfig.reflectionsEnabled) {
                  continue;
               }

               // Start bone: 5 with neither flag, 6 with flagA or flagB alone, and 7 with both.
               if(entity.flagA) {
                  boneIndex = 6;
               } else {
                  boneIndex = 5;
               }

               if(entity.flagB) {
                  if(entity.flagA) {
                     boneIndex = 7;
                  } else {
                     boneIndex = 6;
                  }
               }

               int slot = Unit.findIndex(entity.entityId);
               // If the unit has a slot table row, snapToGrid decides which override applies.
               // Column 1 replaces the start bone; otherwise column 2 trims that many bones off
               // the end of the range.
               if(slot != -1 && GameConfig.snapToGrid) {
                  boneIndex = Unit.slotTable[slot][1];
               }

               boneEnd = skeleton.bones.length;
               if(slot != -1 && !GameConfig.snapToGrid) {
                  boneEnd -= Unit.slotTable[slot][2];
               }
            } else {
               // Other entities add only the single node index of their main layer.
               boneIndex = entity.mainLayer.nodeIndex;
               boneEnd = boneIndex + 1;
            }

            for(; boneIndex < boneEnd; ++boneIndex) {
               Bone bone = skeleton.bones[boneIndex];
               if(this.material == bone.material && !entity.bodyNode.forceVisible) {
                  // The skeleton's translation is pushed for each bone and popped after it, so
                  // offsets do not pile up across bones.
                  BatchRenderer.addTranslate(skeleton.translation.values[0], skeleton.translation.values[1], skeleton.translation.values[2]);
                  bone.render();
                  BatchRenderer.popTransforms(1);
               }
            }
         }

         this.target = BatchRenderer.endRecording();
         BatchRenderer.setLightingEnabled(true);
         this.dirty = false;
      }

   }

   @Override
   public final void draw() {
      if(this.target != null) {
         Quaternion color = this.material.specularColor;
         float alphaValue = (float)this.alpha;
         color.values[3] = alphaValue / 255.0F;
         super.draw();
         this.material.specularColor.values[3] = 1.0F;
      }

   }
}
