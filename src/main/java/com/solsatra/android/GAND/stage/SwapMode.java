/*
 * Sets up a pairing round on the home city. It places marker pieces in pairs on matchable tiles of
 * the same category, and the round ends once all pairs are cleared. applyStepElements first groups
 * the remaining tiles by category, then draws a random category for each pair and spawns markers
 * with spawning suppressed. The groups and the key list are static, so every instance shares them
 * and each call rebuilds them. onPieceCleared counts progress, and showHint reports it as cleared
 * pairs out of the total. reset detaches all pieces and zeroes the count.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.PairMatchStage;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SwapMode extends MatchController {
   private static Map<Category, ArrayList<BoardTile>> groupsByKind = new HashMap<>();
   private static ArrayList<Category> kindKeys = new ArrayList<>();
   private int pairCount;
   private int pairsDone;

   public SwapMode(int enumSpellType) {
      super(enumSpellType);
      this.pairsDone = 0;
      this.elementMarkers = true;
      this.controllerId = 52;
   }

   @Override
   public void reset(GameWorld world) {
      // Pieces are only detached and lose their slot chooser here. They stay in the element list
      // when the base reset runs.
      for (int i = 0; i < this.getElements().size(); i++) {
         MovingPiece piece = (MovingPiece) this.getElements().get(i);
         piece.detached = true;
         piece.slotChooser = null;
      }

      this.pairsDone = 0;
      super.reset(world);
   }

   @Override
   public boolean hasElements() {
      return !this.getElements().isEmpty();
   }

   @Override
   public BaseBehavior createDefaultState() {
      return new PairMatchStage(this);
   }

   @Override
   protected void applyStepElements() {
      GameWorld world = CityManager.getInstance().homeCity;
      // For example, a scale of 6 gives three pairs, and a scale of 3 gives one pair because the
      // division drops the remainder.
      this.maxCount = (int)this.getScaleX();
      this.pairCount = this.maxCount / 2;
      this.sourceId = this.primaryType;
      ArrayList<Category> categories = TileManager.getTiles();
      groupsByKind.clear();

      for (int i = 0; i < categories.size(); i++) {
         Category category = categories.get(i);
         if (category != null) {
            ArrayList tiles = new ArrayList(category.getVisibleTiles());

            // The loop walks backwards so that removing an entry by index does not skip the entry
            // after it.
            for (int j = tiles.size() - 1; j >= 0; j--) {
               BoardTile tile = (BoardTile)tiles.get(j);
               if (tile.isMarkedDone() || !tile.isMatchable()) {
                  tiles.remove(j);
               }
            }

            // A category goes into the pool only if it still has two usable tiles.
            if (tiles.size() >= 2) {
               groupsByKind.put(category, tiles);
            }
         }
      }

      // Spawning is suppressed for the whole loop and turned back on after it.
      SpawnManager.suppressSpawn = true;
      // a single pair is spawned as two rounds of one piece; the second round only uses neighbours of the first category
      int singlePair = this.pairCount == 1 ? 1 : 0;
      int rounds = singlePair != 0 ? 2 : this.pairCount;

      for (int round = 0; round < rounds; round++) {
         kindKeys.clear();
         kindKeys.addAll(groupsByKind.keySet());
         int keyCount = kindKeys.size();
         if (keyCount == 0) {
            // When no category is left, pairCount shrinks to the number of rounds already filled,
            // so onPieceCleared can still reach it.
            this.pairCount = round;
            break;
         }

         Category category = kindKeys.get(MathUtil.randomIntInRange(0, keyCount));
         ArrayList<BoardTile> tiles = groupsByKind.get(category);
         ArrayList<Category> neighbors = category.neighbours;
         if (singlePair != 0 && round == 0) {
            // This runs only on the first of the two single-pair rounds. Every category that is
            // not a neighbour of the chosen one is dropped, including the chosen category itself
            // unless it lists itself as a neighbour. The second piece therefore lands in a
            // neighbouring category.
            for (int k = 0; k < kindKeys.size(); k++) {
               Category other = kindKeys.get(k);
               if (!neighbors.contains(other)) {
                  groupsByKind.remove(other);
               }
            }
         }

         for (int remaining = singlePair != 0 ? 1 : 2; remaining > 0; remaining--) {
            BoardTile tile = tiles.get(MathUtil.randomIntInRange(0, tiles.size()));
            SelectionMarker marker = (SelectionMarker)SpawnManager.getInstance().spawnAt(world, this.primaryType, tile);
            this.addElement(marker);
            marker.colorIndex = singlePair != 0 ? 0 : round;
            // The used tile is removed so that the second pick in the same round cannot land on
            // it.
            tiles.remove(tile);
            int colorIndex = singlePair != 0 ? 0 : round;
            int modelId = -1;
            // The round picks the marker model: round 0 uses model 244, round 2 uses model 245,
            // and round 1 or any later round keeps the model that was spawned. A single pair
            // always uses model 244.
            switch (colorIndex) {
               case 0:
                  modelId = 244;
                  break;
               case 1:
               default:
                  break;
               case 2:
                  modelId = 245;
            }

            if (modelId >= 0) {
               NodeRenderer renderer = marker.mainLayer;
               // The scale of the node in place before the swap is read first, then applied to the
               // new model.
               Vector3 scale = renderer.node.scale;
               renderer.setNode(ModelCache.getModel(modelId));
               renderer.scale(scale.values[0], scale.values[1], scale.values[2]);
            }
         }

         // A category with fewer than two tiles left cannot supply another pair, so it is removed.
         if (tiles.size() < 2) {
            groupsByKind.remove(category);
         }
      }

      SpawnManager.suppressSpawn = false;
   }

   @Override
   public boolean startPlay() {
      if (!super.startPlay()) {
         return false;
      } else {
         this.linkElements();
         return true;
      }
   }

   public void onPieceCleared() {
      // The round ends only when the count reaches pairCount exactly. The hint is refreshed
      // whether or not the round has ended.
      if (++this.pairsDone == this.pairCount) {
         this.markEnded();
      }

      this.showHint();
   }

   @Override
   public void showHint() {
      this.setHintCount(this.pairsDone, this.pairCount);
      super.showHint();
   }
}
