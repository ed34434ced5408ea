/*
 * A unit whose current state and both hit testers share one ListMenuState. Each update it
 * refreshes visibility only when the city view is dirty and it is not the world's pending
 * building, then updates its state. getAreaState checks a block of tiles for placement. onLeave
 * resets the menu state, refreshes the achievement count for its stat-26 type and sends quest
 * event 133.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.scene.ListMenuState;
import com.solsatra.android.GAND.core.GameConfig;

public final class PathMoveScene extends Unit {
   @Override
   public final void select(int delta) {
      boolean trailEffects = GameConfig.trailEffects;
      // Visibility is skipped while this unit is the world's pending building.
      if(CityManager.getInstance().cityView.viewDirty && this.scene.pendingBuilding != this) {
         this.updateVisibility();
      }

      if(this.getCurrentState() != null) {
         this.getCurrentState().update(delta);
      }

   }

   // Returns 0 when every tile of the area is free, 2 when a tile has state flags set, 3 when a tile is missing, outside the map or not busy.
   @Override
   public final int getAreaState(int tileX, int tileY, int width, int height) {
      // Starts at (tileX, tileY), steps in direction 3 along a row and in direction 0 to the next
      // row. The first failing tile decides, and the missing or idle check runs before the flag
      // check, so 3 wins over 2 on the same tile. A zero width or height returns 0.
      int blocked = 3;
      TileMap tileMap = this.scene.tileMap;
      BoardTile rowStart = tileMap.getTile(tileX, tileY);

      for(int row = 0; row < height; ++row) {
         BoardTile tile = rowStart;

         for(int column = 0; column < width; ++column) {
            if(tile == null || tile.coords[0] < 0 || tile.coords[1] < 0 || tile.coords[0] >= tileMap.width || tile.coords[1] >= tileMap.height
                  || tile.owner == null || !tile.owner.isBusy()) {
               return blocked;
            }

            if(!tile.hasNoStateFlags()) {
               return 2;
            }

            tile = tileMap.getNeighbour(tile, 3);
         }

         rowStart = tileMap.getNeighbour(rowStart, 0);
      }

      return 0;
   }

   @Override
   public final void initComponents() {
      // One instance backs the current state and both hit testers, so all input reaches the same
      // menu.
      ListMenuState listMenu = new ListMenuState(this);
      this.changeState(listMenu);
      this.setMainComponent(new TileHitTester(listMenu));
      this.setBodySprite(new RectPairHitTester(listMenu));
   }

   @Override
   public final int getSaveType() {
      return 3;
   }

   @Override
   public final void onLeave() {
      this.changeState(new ListMenuState(this));
      AchievementTracker.getInstance();
      AchievementTracker.refreshCountForType(this.computeMask(26));
      QuestManager.getInstance().dispatchEvent(133, this.entityId, 0, 0, 0);
   }

   @Override
   public final boolean isRepeatable() {
      return true;
   }
}
