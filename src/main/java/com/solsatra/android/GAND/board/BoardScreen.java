/*
 * Models one board zone as a set of tiles plus a state object that is idle (ButtonState), fading
 * out (FadeOutState) or completing by touch (TouchFadeState). computeBounds must run once the
 * zone's cells are filled: it measures the pixel bounds and center, marks border cells, collects
 * adjacent zones and seeds renderParams. applyState is the main transition: it either fades the
 * zone straight out, or first checks that every drop table can be paid and then applies them,
 * notifies quests, sound and achievements and resets effects. The static pendingCount is shared by
 * all zones and feeds getRemaining. Only the busy flag is persisted, under tag 10044.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Marker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.ButtonState;
import com.solsatra.android.GAND.scene.FadeOutState;
import com.solsatra.android.GAND.scene.TouchFadeState;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemSlotScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.shader.Accumulator4;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.Lifecycle;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class BoardScreen extends GameEntity implements Lifecycle {
   /**
    * Subtracted from minY once in computeBounds, after the center is taken, so the bounds reach a
    * HUD height further up without moving the center.
    */
   private static int yMargin = GameConfig.hudHeight;
   private static int stateIdle = 0;
   public static int modeB = 1;
   public static int modeA = 2;
   public static int modeC = 3;
   public static int modeAll = 4;
   /**
    * Sizes slotSprites and the refreshAllSlots loop, so slot indices 0 to 4 line up with mode 0
    * (no flags) through modeAll.
    */
   private static int slotCount = 5;
   /**
    * Shared by every zone: recountPieces rebuilds it from the home city, and applyState adds one
    * only while the home city is also the current city.
    */
   private static int pendingCount = 0;
   static int cachedCount = 0;
   static int bonusCounter = 0;
   static int bonusLimit = 5;
   public ArrayList<DropTable> sprites;
   public Accumulator4 renderParams;
   public ArrayList<BoardActor> effects;
   /**
    * -1 means unset; computeBounds replaces each bound on its first cell and then widens it.
    */
   private int minX = -1;
   private int minY = -1;
   private int maxX = -1;
   private int maxY = -1;
   /**
    * Cell 0 is the one whose link applyState and hasUnfinishedNeighbor inspect, so those calls
    * need at least one cell.
    */
   ArrayList<BoardTile> cells = new ArrayList<>();
   /**
    * Filled by computeBounds from tiles next to this zone, without duplicates.
    */
   private ArrayList<BoardScreen> neighbors = new ArrayList<>();
   public ArrayList<Marker> particles = new ArrayList<>();
   /**
    * The height of the zone's first tile in scan order; -1 until the zone gets a tile.
    */
   public float height = -1.0F;
   /**
    * Midpoint of the bounds, used as the camera pan target in pickOrMove and focusView.
    */
   private float centerX = 0.0F;
   private float centerY = 0.0F;
   public SpriteInstance previewSprite = new SpriteInstance(null, -1);
   public SpriteInstance selectSprite = new SpriteInstance(null, -1);
   public SpriteInstance[] slotSprites = new SpriteInstance[slotCount];
   public int selectedSlot = -1;
   float lastTouch = -1.0F;

   public BoardScreen(GameWorld world, int id) {
      this.scene = world;
      this.entityId = id;
      this.setActive(false);

      for (int i = 0; i < this.slotSprites.length; i++) {
         this.slotSprites[i] = new SpriteInstance(null, -1);
      }
   }

   /**
    * Flag A wins over B, and B over C, unless all three are set. For example, (true, true, false)
    * gives modeA (2), all three give modeAll (4) and none give 0.
    */
   public static int modeFromFlags(boolean flagA, boolean flagB, boolean flagC) {
      int mode = 0;
      if (flagA || flagB || flagC) {
         if (flagA && flagB && flagC) {
            mode = modeAll;
         } else if (flagA) {
            mode = modeA;
         } else if (flagB) {
            mode = modeB;
         } else if (flagC) {
            mode = modeC;
         }
      }

      return mode;
   }

   /**
    * With fadeOut set, it skips the affordability check and the quest, sound and achievement
    * calls. Otherwise it either completes the zone or, when some drop table can't be paid, calls
    * onBack and returns before saving or markDone.
    */
   private void applyState(GameWorld world, boolean fadeOut, boolean spawn, boolean fadeFlag) {
      if (fadeOut) {
         if (CityManager.getInstance().homeCity != null) {
            CityManager cityManager = CityManager.getInstance();
            boolean isCurrentCity = true;
            if (cityManager.homeCity != cityManager.currentCity) {
               isCurrentCity = false;
            }

            if (isCurrentCity) {
               pendingCount++;
            }
         }

         this.changeState(new FadeOutState(this, fadeFlag));
         if (spawn) {
            this.spawnEffects(world);
         }
      } else if (this.allSlotsReady()) {
         if (CityManager.getInstance().homeCity != null) {
            CityManager cityManager = CityManager.getInstance();
            boolean isCurrentCity;
            if (cityManager.homeCity == cityManager.currentCity) {
               isCurrentCity = true;
            } else {
               isCurrentCity = false;
            }

            if (isCurrentCity) {
               pendingCount++;
            }
         }

         // Zone 2 has no drop tables to apply; allSlotsReady also always passes it.
         if (this.entityId != 2) {
            for (int i = 0; i < this.sprites.size(); i++) {
               this.sprites.get(i).apply();
               UpgradeMenu2.getInstance().onItemChanged(this.sprites.get(i).kind.getValue());
            }
         }

         this.changeState(new TouchFadeState(this));
         this.scene.clearSelected();
         QuestManager.getInstance().dispatchEvent(131, this.entityId, 0, 0, 0);
         SoundManager.playSound(21, GLLib.getScreenWidth() >> 1);
         AchievementTracker.getInstance().setCount(3, 1);
         if (spawn) {
            this.spawnEffects(world);
         }

         // Each effect leaves, drops to level 1 and rebuilds its components.
         if (this.effects != null && !this.effects.isEmpty()) {
            int effectCount = this.effects.size();

            for (int i = 0; i < effectCount; i++) {
               BoardActor effect = this.effects.get(i);
               effect.onLeave();
               effect.setLevel(1);
               effect.initComponents();
            }
         }

         // Flags the category of each cell, and that category's neighbours, for a highlight
         // redraw.
         int cellCount = this.cells.size();

         for (int i = 0; i < cellCount; i++) {
            Category level = this.cells.get(i).level;
            if (level != null) {
               level.highlightDirty = true;
               ArrayList<Category> children = level.neighbours;
               int childCount = children.size();

               for (int j = 0; j < childCount; j++) {
                  children.get(j).highlightDirty = true;
               }
            }
         }
      } else {
         IapMenuLayer.getInstance().onBack();
         StatsReporter.trackSectionEvent(230527, 111829);
         return;
      }

      // Both non-returning paths reach here. markDone runs unless the first cell's link exists,
      // gives mask 9 for 26 and is still under construction.
      SaveManager.markDirty(15);
      Unit link = this.cells.get(0).link;
      if (link == null || link.computeMask(26) != 9 || !link.isUnderConstruction()) {
         this.markDone();
      }
   }

   private void spawnEffects(GameWorld world) {
      for (int i = 0; i < this.cells.size(); i++) {
         // Each cell is tried only when the random roll is 0, so only some cells get a marker.
         if (MathUtil.randomIntInRange(0, 15) == 0) {
            BoardTile cell = this.cells.get(i);
            TileMap tileMap = world.tileMap;
            boolean clear = cell.hasNoStateFlags();
            if (clear) {
               // the 5x5 area starting two tiles before the cell must be free
               BoardTile rowStart = tileMap.getTile(cell.coords[0] - 2, cell.coords[1]);

               // Walks five rows, stepping to the next row with direction 0 and along a row with
               // direction 3. A missing row start skips that row, and a missing tile ends its row
               // early; any owned or flagged tile clears the flag.
               for (int row = 0; row < 5; row++) {
                  if (rowStart != null) {
                     BoardTile tile = rowStart;

                     for (int column = 0; column < 5; column++) {
                        if (tile.findOwnerItem() != null || !tile.hasNoStateFlags()) {
                           clear = false;
                        }

                        tile = tileMap.getNeighbour(tile, 3);
                        if (tile == null) {
                           break;
                        }
                     }

                     rowStart = tileMap.getNeighbour(rowStart, 0);
                  }
               }

               if (clear && cell.findOwnerItem() == null) {
                  // With the tutorial on, bonusCounter grows on every attempt, even refused ones.
                  // For example, with decorLimit 2 and bonusLimit 5, attempts 1 and 2 spawn, 3
                  // and 4 are refused, and 5 is refused and resets the counter.
                  if (!GameConfig.tutorialEnabled || ++bonusCounter <= DeviceProfile.decorLimit) {
                     // Placed at the cell's pixel position (coords 2 and 3) with a random variant,
                     // and kept in particles as well as in the cell's category.
                     Marker marker = new Marker(world, cell.coords[2], cell.coords[3], MathUtil.randomIntInRange(0, 8));
                     if (cell.level != null) {
                        cell.level.addEntity(marker);
                     }

                     this.particles.add(marker);
                  } else if (bonusCounter >= bonusLimit) {
                     bonusCounter = 0;
                  }
               }
            }
         }
      }
   }

   /**
    * Pans the city view to the zone center, opens the slot screen for this zone and stops
    * listening to the camera. pickOrMove calls it when no pan was started, and onStop also calls
    * it.
    */
   private void focusView() {
      CityManager.getInstance().cityView.setPan(this.centerX, this.centerY);
      ItemSlotScreen slotScreen = ItemSlotScreen.getInstance();
      slotScreen.getHeight();
      slotScreen.open(this);
      CityManager.getInstance().cityView.removeListener(this);
   }

   /**
    * True once resource 1 reaches 300 or more.
    */
   public static boolean isReady() {
      return Resources2.getResourceAmount(1) >= 300;
   }

   /**
    * Counts the home city's entries whose state is not ButtonState; homeCity must be set.
    */
   public static void recountPieces() {
      pendingCount = 0;
      GameWorld world = CityManager.getInstance().homeCity;
      ArrayList<GameEntity> cities = world.cities;

      for (int i = 0; i < cities.size(); i++) {
         if (!(world.getCity(i).getCurrentState() instanceof ButtonState)) {
            pendingCount++;
         }
      }
   }

   public static void resetCount() {
      pendingCount = 0;
   }

   /**
    * Amount above 13, floored at zero. For example, pendingCount 15 gives 2 and 10 gives 0.
    */
   public static int getRemaining() {
      int remaining = pendingCount - 13;
      if (remaining < 0) {
         remaining = 0;
      }

      return remaining;
   }

   @Override
   public final void select(int index) {
      this.getCurrentState().update(index);
   }

   /**
    * After applying the state with effects spawned and redrawing every slot, it locks each effect
    * of a non-busy neighbour whose path is not open.
    */
   public final void enterBoard(GameWorld world, boolean fadeOut, boolean fadeFlag) {
      this.applyState(world, fadeOut, true, fadeFlag);
      this.refreshAllSlots();
      int neighborCount = this.neighbors.size();

      for (int i = 0; i < neighborCount; i++) {
         BoardScreen neighbor = this.neighbors.get(i);
         if (neighbor != null && !neighbor.isBusy() && neighbor.effects != null) {
            int effectCount = neighbor.effects.size();

            for (int j = 0; j < effectCount; j++) {
               BoardActor effect = neighbor.effects.get(j);
               effect.setLocked(!effect.isPathOpen(false));
            }
         }
      }
   }

   @Override
   public final void setCurrentState(BaseActionState state) {
      // Keeps the hit tester's handler pointing at the new state, so touches reach the current
      // state.
      super.setCurrentState(state);
      if (super.getMainComponent() != null) {
         super.getMainComponent().handler = state;
      }
   }

   @Override
   public final void loadFromTags(RecordStore store) {
      // A saved busy flag replays the fade-out without spawning markers; otherwise the zone is put
      // in ButtonState unless it is already there.
      if (store.get(10044).getBoolean(false)) {
         this.applyState(this.scene, true, false, false);
      } else if (!(this.getCurrentState() instanceof ButtonState)) {
         this.changeState(new ButtonState(this));
      }
   }

   /**
    * Redraws the overlay for one mode; nothing is drawn when ssaoEnabled is set. Only cells whose
    * owner is out of ButtonState are drawn. The frame starts at 4 and becomes 9 when the cell has
    * the mode's own property; in modeAll it follows how many properties hold (1→9, 2→10, 3→11). A
    * reserved, linked cell in modeAll gives 2 matches and frame 10.
    */
   public final void refreshSlot(int mode) {
      if (!DeviceProfile.ssaoEnabled) {
         this.slotSprites[mode].release();
         this.slotSprites[mode].acquire();

         for (int i = 0; i < this.cells.size(); i++) {
            BoardTile cell = this.cells.get(i);
            if (cell.owner != null && !(cell.owner.getCurrentState() instanceof ButtonState)) {
               // Depth offset comes from coords[5] and is reset to 0 after the draw, so later
               // draws are not shifted.
               BatchRenderer.setDepthOffset(cell.coords[5]);
               byte frame = 4;
               if (mode != 0) {
                  int matches = 0;
                  if (cell.isReserved()) {
                     if (mode == modeA) {
                        frame = 9;
                     }

                     // Set rather than incremented because this is the first of the three tests.
                     matches = 1;
                  }

                  if (cell.isGlowing()) {
                     if (mode == modeB) {
                        frame = 9;
                     }

                     matches++;
                  }

                  if (cell.isLinked()) {
                     if (mode == modeC) {
                        frame = 9;
                     }

                     matches++;
                  }

                  if (mode == modeAll) {
                     switch (matches) {
                        case 1:
                           frame = 9;
                           break;
                        case 2:
                           frame = 10;
                           break;
                        case 3:
                           frame = 11;
                     }
                  }
               }

               this.slotSprites[mode].sprites.drawFrame(frame, cell.coords[2], cell.coords[3], 1.0F, 2.0F, 0.0F);
               BatchRenderer.setDepthOffset(0.0F);
               Category level = cell.level;
               if (level != null) {
                  level.highlightDirty = true;
               }
            }
         }

         this.slotSprites[mode].flush();
      }
   }

   /**
    * Needs at least one cell, since leftmost is dereferenced, and a tile on each of the four sides
    * of every cell, since adjacent is read without a check.
    */
   public final void computeBounds() {
      this.previewSprite.sprites = SpriteLoader.getSprite(0);

      for (int i = 0; i < this.slotSprites.length; i++) {
         this.slotSprites[i].sprites = SpriteLoader.getSprite(2);
      }

      if (this.getCurrentState() == null) {
         this.changeState(new ButtonState(this));
      }

      BoardTile leftmost = null;

      for (int i = 0; i < this.cells.size(); i++) {
         BoardTile cell = this.cells.get(i);
         if (leftmost == null || cell.coords[2] < leftmost.coords[2]) {
            leftmost = cell;
         }

         int x = cell.coords[2];
         int y = cell.coords[3];
         // Each cell spans 64 pixels either side of its center; a cell at x 200 spans 136 to 264.
         int edge = x - 64;
         if (edge < this.minX || this.minX == -1) {
            this.minX = edge;
         }

         edge = x + 64;
         if (edge > this.maxX || this.maxX == -1) {
            this.maxX = edge;
         }

         edge = y - 64;
         if (edge < this.minY || this.minY == -1) {
            this.minY = edge;
         }

         edge = y + 64;
         if (edge > this.maxY || this.maxY == -1) {
            this.maxY = edge;
         }
      }

      TileMap tileMap = this.scene.tileMap;

      // mark border cells and collect the adjacent boards
      for (int i = 0; i < this.cells.size(); i++) {
         BoardTile cell = this.cells.get(i);

         for (int side = 0; side < 4; side++) {
            BoardTile adjacent = tileMap.getNeighbour(cell, GameConfig.sideIndices[side]);
            BoardScreen adjacentOwner = adjacent.owner;
            // Flag 8 marks a border cell, whether it faces an unowned tile or another zone.
            if (adjacentOwner == null) {
               cell.setFlag(8, true);
            }

            if (adjacentOwner != null && adjacentOwner != this) {
               cell.setFlag(8, true);
               if (!this.neighbors.contains(adjacentOwner)) {
                  this.neighbors.add(adjacentOwner);
               }
            }
         }
      }

      // Integer division happens before the cast: bounds 136 and 265 give 200, not 200.5.
      this.centerX = (float)((this.minX + this.maxX) / 2);
      this.centerY = (float)((this.minY + this.maxY) / 2);
      this.minY -= yMargin;
      this.setPositionXY((float)leftmost.coords[2], (float)leftmost.coords[3]);
      this.renderParams = new Accumulator4();
      // Row entityId - 1 of table 20 gives values[1] from column 8 and values[3] from column 7;
      // markDone later sets values[2] to 100 and values[3] to 0.
      int row = this.entityId - 1;
      Accumulator4 params = this.renderParams;
      int firstValue = OdsTables.getIntValue(20, 8, row);
      int thirdValue = OdsTables.getIntValue(20, 7, row);
      params.values[1] = firstValue;
      params.values[2] = 0;
      params.values[3] = thirdValue;
   }

   @Override
   public final RecordStore saveToTags() {
      RecordStore store = new RecordStore();
      // Only the busy flag is stored, and loadFromTags reads it back under the same tag.
      store.put(10044, new Variant(this.isBusy()));
      return store;
   }

   /**
    * Installs a hit tester over all cells, bound to the current state, unless the zone is busy.
    */
   public final void showSelection() {
      if (!this.isBusy()) {
         TileHitTester hitTester = new TileHitTester(this.getCurrentState());
         hitTester.setTiles(this.cells.toArray(new BoardTile[this.cells.size()]));
         this.setMainComponent(hitTester);
      }
   }

   public final boolean isBusy() {
      return this.getCurrentState() instanceof FadeOutState || this.getCurrentState() instanceof TouchFadeState;
   }

   public final void markDone() {
      this.renderParams.values[2] = 100;
      this.renderParams.values[3] = 0;
   }

   /**
    * Registers as the camera listener and pans only when the center is more than 100 away, over
    * distance/3 clamped to 0..500. A distance of 900 gives 300 and 2000 gives 500. With no pan,
    * focusView runs at once.
    */
   public final void pickOrMove() {
      CameraController camera = CityManager.getInstance().cityView;
      camera.listener = this;
      float targetX = this.centerX;
      float targetY = this.centerY;
      int distance = (int)GeomUtil.distance2D(targetX, targetY, camera.panX, camera.panY);
      int duration = 0;
      if (distance > 100) {
         duration = GeomUtil.clampInt(distance / 3, 0, 500);
         CityManager.getInstance().cityView.panTo(targetX, targetY, duration, 0, 2);
      }

      GameWorld.setSelectedEntity(this);
      if (duration == 0) {
         this.focusView();
      }
   }

   /**
    * True when some busy neighbour's first cell has no link, or a link whose mask for 26 is not 9.
    */
   public final boolean hasUnfinishedNeighbor() {
      int neighborCount = this.neighbors.size();

      for (int i = 0; i < neighborCount; i++) {
         BoardScreen neighbor = this.neighbors.get(i);
         if (neighbor.isBusy()) {
            Unit link = neighbor.cells.get(0).link;
            boolean linked = false;
            if (link != null && link.computeMask(26) == 9) {
               linked = true;
            }

            if (!linked) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * An empty list passes; for any zone other than 2, sprites must be set.
    */
   public final boolean allSlotsReady() {
      if (this.entityId != 2) {
         for (int i = this.sprites.size() - 1; i >= 0; i--) {
            if (!this.sprites.get(i).canAfford()) {
               return false;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   @Override
   public final TileHitTester getMainComponent() {
      return super.getMainComponent();
   }

   public final void refreshAllSlots() {
      // Redraws modes 0 through 4.
      for (int i = 0; i < slotCount; i++) {
         this.refreshSlot(i);
      }
   }

   @Override
   public final void onStart() {
   }

   @Override
   public final void onStop() {
      this.focusView();
   }

   @Override
   public final void onPause() {
   }

   @Override
   public final void onResume() {
   }

   @Override
   public final String toString() {
      // Prints the zone id.
      return String.valueOf(this.entityId);
   }
}
