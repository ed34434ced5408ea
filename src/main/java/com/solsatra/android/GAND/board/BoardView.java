/*
 * Builds a board entity's drawing data from row id of table 2: a node renderer for the full
 * skeleton and a batch renderer limited to a packed list of bone indices. Entity 0 sits at the
 * origin; others take the pixel position of the table's tile coordinates. Unless memory is low,
 * bindState records one draw batch per distinct bone material. updateEntity then submits the first
 * two batches, or the two renderers in low-memory mode, to layers 3 and 107.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.BatchRenderer;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.RenderTargetHolder;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class BoardView extends GameEntity {
   private ArrayList<RenderTargetHolder> sprites;

   public BoardView(int id, TileMap tileMap) {
      this.sprites = new ArrayList<>();

      this.entityId = id;
      NodeRenderer renderer = new NodeRenderer();
      renderer.setNodeByIndex(OdsTables.getLowShort(2, 3, id));
      boolean unlocked = Unit.isUnlocked(55);
      // Node 1 is chosen only when snapping is on, feature 55 is unlocked and this is not entity
      // 0.
      if (GameConfig.snapToGrid && unlocked && id != 0) {
         renderer.nodeIndex = 1;
      }

      this.mainLayer = renderer;
      BatchRenderer batchRenderer = new BatchRenderer();
      batchRenderer.skeleton = renderer.node;
      int boneCount = renderer.node.bones.length;
      int skippedBone = -1;
      int[] indices;
      // Leading bones are left out (one, or two when unlocked), and entity 2 also leaves out bone
      // 4. For example, with 8 bones, unlocked, id 2: length 5, holding bones 2, 3, 5, 6, 7.
      if (id != 2) {
         if (unlocked) {
            indices = new int[boneCount - 2];
         } else {
            indices = new int[boneCount - 1];
         }
      } else {
         if (unlocked) {
            indices = new int[boneCount - 3];
         } else {
            indices = new int[boneCount - 2];
         }

         skippedBone = 4;
      }

      byte firstBone = 1;
      byte offset = firstBone;
      if (unlocked) {
         firstBone = 2;
         offset = firstBone;
      }

      for (int bone = firstBone; bone < boneCount; bone++) {
         if (bone == skippedBone) {
            // Raising offset past the skipped bone keeps the later indices packed without a gap.
            offset++;
         } else {
            indices[bone - offset] = bone;
         }
      }

      batchRenderer.indices = indices;
      this.bodyNode = batchRenderer;
      if (this.entityId == 0) {
         this.setPositionXY(0.0F, 0.0F);
      } else {
         // Sets the cursor tile from columns 0 and 1, then reads the pixel position it produced.
         GameWorld.setCursorTileAt(OdsTables.getIntValue(2, 0, id), OdsTables.getIntValue(2, 1, id));
         this.setPositionXY(GameWorld.pixelX, GameWorld.pixelY);
      }

      this.bindState(tileMap);
   }

   @Override
   public final void select(int index) {
      // Refreshes visibility only while the camera view is flagged dirty, before the base
      // selection runs.
      if (CityManager.getInstance().cityView.viewDirty) {
         this.updateVisibility();
      }

      super.select(index);
   }

   public void bindState(TileMap tileMap) {
      if (!DeviceProfile.isLowMemory) {
         // LinkedHashSet drops repeated materials and keeps first-seen order, which fixes which
         // batch is index 0 and 1.
         LinkedHashSet materials = new LinkedHashSet<>();
         Skeleton skeleton = this.mainLayer.node;

         for (int i = 0; i < skeleton.bones.length; i++) {
            if (skeleton.bones[i].material != null) {
               materials.add(skeleton.bones[i].material);
            }
         }

         // Cleared first so a repeat call replaces the batches instead of appending.
         this.sprites.clear();

         // record one draw batch per distinct material
         for (Material material : (LinkedHashSet<Material>) materials) {
            RenderTargetHolder holder = new RenderTargetHolder(null, material);
            com.solsatra.gllib.camera.BatchRenderer.beginRecording();

            for (int i = 0; i < skeleton.bones.length; i++) {
               // Compared by identity, so each batch holds exactly the bones sharing that material
               // object.
               if (skeleton.bones[i].material != null && skeleton.bones[i].material == material) {
                  skeleton.bones[i].render();
               }
            }

            holder.target = com.solsatra.gllib.camera.BatchRenderer.endRecording();
            this.sprites.add(holder);
         }

         materials.clear();
      }
   }

   @Override
   public void updateEntity() {
      if (!DeviceProfile.isLowMemory) {
         // Requires at least two recorded batches, so the skeleton needs two distinct materials
         // when memory is not low.
         RenderLayers.addDrawable(this.sprites.get(0), 3);
         RenderLayers.addDrawable(this.sprites.get(1), 107);
      } else {
         RenderLayers.addDrawable(this.mainLayer, 3);
         RenderLayers.addDrawable(this.bodyNode, 107);
      }
   }
}
