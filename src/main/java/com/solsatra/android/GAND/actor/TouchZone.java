package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;

/**
 * A translucent touch marker drawn at (x, y) with alpha 100. Its rotation comes from
 * MinigameController.computeAngle over the start, end and marker points. Its first bone gets a new
 * material that keeps the source diffuse map, with specular colour (0, 0, 0, 75). The constructor
 * adds it to the home city at once. Each select rechecks its 100×100 square against the city view,
 * and updateEntity draws it on layer 112 only while it is active and visible.
 */
public final class TouchZone extends GameEntity {
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   public boolean isActive;

   public TouchZone(int startX, int startY, int endX, int endY, int x, int y) {
      NodeRenderer source = new NodeRenderer();
      // The skin is taken from the node index stored in table 3 at 1, 5.
      source.setNodeByIndex(OdsTables.getLowShort(3, 1, 5));
      Skeleton sourceNode = source.node;
      Material sourceMaterial = sourceNode.bones[0].material;
      Material material = new Material();
      material.setSpecularColor(0, 0, 0, 75);
      material.setDiffuseMap(sourceMaterial.diffuseMap);
      NodeRenderer renderer = new NodeRenderer();
      Skeleton node = sourceNode.copy();
      node.bones[0].material = material;
      renderer.setNode(node);
      // A radius of 50 makes the bounds a 100×100 square; x = 300 gives minX 250 and maxX 350.
      this.radius = 50;
      this.maxX = x + this.radius;
      this.minX = x - this.radius;
      this.maxY = y + this.radius;
      this.minY = y - this.radius;
      renderer.translate((float)x, (float)y, 0.0F);
      renderer.alpha = 100;
      renderer.rotate(MinigameController.computeAngle(startX, startY, endX, endY, x, y));
      this.mainLayer = renderer;
      CityManager.getInstance().homeCity.addEntity(this);
   }

   @Override
   public final void select(int delta) {
      this.updateVisibility();
   }

   @Override
   public final void updateEntity() {
      // Both flags must be set, so a zone that is active but not visible is not drawn.
      if(this.isActive && this.visible) {
         RenderLayers.addDrawable(this.mainLayer, 112);
      }
   }

   @Override
   public final void updateVisibility() {
      // Corners are tried in the order (max,max), (min,min), (max,min), (min,max), and the first
      // one inside stops the search.
      CameraController cityView = CityManager.getInstance().cityView;
      // The zone counts as visible if any corner of its square lies in the view.
      if(cityView.containsPoint((float)this.maxX, (float)this.maxY, 0.0F)) {
         this.setActive(true);
      } else if(cityView.containsPoint((float)this.minX, (float)this.minY, 0.0F)) {
         this.setActive(true);
      } else if(cityView.containsPoint((float)this.maxX, (float)this.minY, 0.0F)) {
         this.setActive(true);
      } else if(cityView.containsPoint((float)this.minX, (float)this.maxY, 0.0F)) {
         this.setActive(true);
      } else {
         this.setActive(false);
      }
   }
}
