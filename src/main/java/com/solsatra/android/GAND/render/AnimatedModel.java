/*
 * Keeps a NodeRenderer positioned on a node supplied by a Unit. The constructor reads three
 * computeMask values and places the node, select re-reads the node position each frame so the
 * model follows the unit, and draw copies the unit's alpha before queuing the model on render
 * layer 3.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.actor.Unit;

public final class AnimatedModel implements Drawable, Selector {
   private Unit animData;
   private int animIndex;
   private NodeRenderer model;

   public AnimatedModel(Unit unit, int offset) {
      this.animData = unit;
      // Consecutive mask values are used: with offset 4, values 4, 5 and 6 give the animation
      // index, the node index and the rotation.
      this.animIndex = this.animData.computeMask(offset);
      this.model = new NodeRenderer();
      this.model.setNodeByIndex(OdsTables.toShort(this.animData.computeMask(offset + 1)));
      this.model.rotate(this.animData.computeMask(offset + 2));
      float[] position = this.animData.getNodePosition(this.animIndex);
      this.model.translate(position[0], position[1], position[2]);
   }

   @Override
   public final void select(int elapsed) {
      float[] position = this.animData.getNodePosition(this.animIndex);
      this.model.translate(position[0], position[1], position[2]);
   }

   @Override
   public final void draw() {
      this.model.alpha = this.animData.alpha;
      RenderLayers.addDrawable(this.model, 3);
   }
}
