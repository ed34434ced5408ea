/*
 * A BoardActor variant that uses sprite animation states. It starts in SpriteAnimState when its
 * decoded mode is not positive, and addTrigger switches it to SpriteAnimStateTimed. On attach it
 * adds a bonus panel renderer built from model 164, drawn by group with node index -1, and it
 * saves as type 9.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.SpriteAnimState;
import com.solsatra.android.GAND.scene.SpriteAnimStateTimed;
import com.solsatra.gllib.GLLib;

public final class BonusScene extends BoardActor {
   public NodeRenderer bonusPanel;

   @Override
   public final void attach(GameWorld world, float x, float y, float z) {
      super.attach(world, x, y, z);
      this.bonusPanel = new NodeRenderer();
      this.bonusPanel.setNode(ModelCache.getModelOrCopy(164, false));
      this.bonusPanel.useGroupDraw = true;
      this.bonusPanel.nodeIndex = -1;
   }

   @Override
   public final void initComponents() {
      // Follows BoardActor.initComponents except for the non-positive start state, and it leaves
      // lastIndex as it was.
      if(this.computeMask(17) == 1) {
         super.setLevel(1);
      }

      BaseActionState state;
      if(GLLib.decodeInt(this.mode) > 0) {
         this.removeFromQueue();
         state = this.createView();
      } else {
         state = new SpriteAnimState(this);
      }

      this.changeState(state);
      this.enqueueState(state);
   }

   @Override
   public final int getSaveType() {
      return 9;
   }

   @Override
   public final void addTrigger() {
      SpriteAnimStateTimed timedState = new SpriteAnimStateTimed(this);
      this.changeState(timedState);
   }
}
