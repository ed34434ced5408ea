/*
 * Models one board cell: coords holds position, size and a shape kind, flagMask holds bonus and
 * placement flags through setFlag and hasFlag, and state holds a separate set of status bits.
 * recalcShape sets the kind from which neighbouring tiles are active, and updateBonuses reads that
 * kind to add bonus flags. Before spawnBonus runs, updateBonuses refills the static allTiles list
 * from the tile's level and its neighbour levels, so bonuses of one type are kept apart. Pieces
 * are kept per slot in a lazily created map that canPlace and isFullyFilled read.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Marker;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;

public final class BoardTile {
   static BoardTile[] slots = new BoardTile[3];
   /**
    * Scratch list shared by every tile; it only holds what the latest updateBonuses call on a
    * startable tile put there.
    */
   private static ArrayList<BoardTile> allTiles = new ArrayList();
   /**
    * Stays -1 until setGlobalMode stores a mode.
    */
   private static int globalMode = -1;
   /**
    * Index 0 is x, 1 y, 2 width, 3 height and 4 the shape kind, which is -1 when disabled; an x of
    * -1 marks an empty tile.
    */
   public short[] coords = new short[6];
   public BoardTile[] neighbors;
   public Unit link = null;
   public int packedCode = 0;
   /**
    * Starts with bit 1 set, so hasFlag(1) is true on a new tile.
    */
   private int flagMask = 1;
   /**
    * Created on the first putOccupant; getOccupant treats a null map as all slots empty.
    */
   private HashMap<Integer, MovingPiece> occupantsById;
   public BoardScreen owner;
   public Category level;
   public MovingPiece occupant;
   /**
    * Read by the is... methods: 1 isEnabled, 2 isActive, 8 isCaptured, 32 isReserved, 64
    * isGlowing, 128 isLinked, 256 isMarkedDone, 512 isFrozen, 1024 isBurning, 2048 isHiddenTile;
    * setCaptured writes bit 16 and setBlocked bit 8.
    */
   public int state;
   /**
    * Each row pairs one of the 14 flag bits from 256 to 2097152 with a number; these are the bits
    * whose change makes setFlag mark the level for refresh. flagEffects holds one value per row in
    * the same order.
    */
   public static final int[][] flagParts = new int[][]{{65536, 11}, {131072, 10}, {262144, 12}, {524288, 1}, {1048576, 0}, {2097152, 13}, {256, 2}, {512, 8}, {1024, 9}, {2048, 7}, {4096, 6}, {8192, 4}, {16384, 3}, {32768, 5}};
   public static final int[] flagEffects = new int[]{5, 5, 5, 5, 5, 5, 6, 6, 2, 2, 2, 2, 1, 1};
   /**
    * Maps the 4-bit mask of active sides built in recalcShape to a shape kind; for example mask 5
    * (sides 0 and 2) gives kind 1 and mask 15 gives kind 2.
    */
   private static int[] codeLookup = new int[]{15, 12, 11, 3, 14, 1, 9, 6, 13, 8, 0, 4, 10, 7, 5, 2};

   public BoardTile(int x, int y, int width, int height) {
      this.coords[0] = (short)x;
      this.coords[1] = (short)y;
      this.coords[2] = (short)width;
      this.coords[3] = (short)height;
      this.owner = null;
   }

   /**
    * Adds at most one flag of the given type, picking between a pair by whether the kind is 0 or
    * 16. It adds nothing if another tile in allTiles already holds that type within the table's
    * minimum distance on both axes; types 2, 3 and 4 set nothing here.
    */
   private void spawnBonus(int bonusType) {
      int minDistance = OdsTables.getIntValue(4, 1, bonusType);
      int count = allTiles.size();

      // No bonus when another tile with the same bonus type is close enough
      for(int i = 0; i < count; ++i) {
         BoardTile other = allTiles.get(i);
         if (other != this && other.matchesBonusType(bonusType)) {
            int dx = Math.abs(other.coords[0] - this.coords[0]);
            int dy = Math.abs(other.coords[1] - this.coords[1]);
            // Distance is checked per axis, so with a minimum of 3 a tile 2 columns and 3 rows
            // away blocks the bonus, while one 4 columns away does not.
            if (dx <= minDistance && dy <= minDistance) {
               return;
            }
         }
      }

      boolean nearStart = this.coords[4] == 0 || this.coords[4] == 16;
      int flag;
      switch(bonusType) {
      case 1:
         if (nearStart) {
            flag = 16384;
         } else {
            flag = 32768;
         }

         this.setFlag(flag, true);
         return;
      case 2:
      case 3:
      case 4:
      default:
         return;
      case 5:
         // Type 5 also depends on the level's bestIndex: 0, 1 and 2 each have their own flag pair,
         // and any other index sets nothing.
         switch(this.level.bestIndex) {
         case 0:
            if (nearStart) {
               flag = 65536;
            } else {
               flag = 131072;
            }

            this.setFlag(flag, true);
            return;
         case 1:
            if (nearStart) {
               flag = 262144;
            } else {
               flag = 524288;
            }

            this.setFlag(flag, true);
            return;
         case 2:
            if (nearStart) {
               flag = 1048576;
            } else {
               flag = 2097152;
            }

            this.setFlag(flag, true);
            return;
         default:
            return;
         }
      case 6:
         if (nearStart) {
            flag = 256;
         } else {
            flag = 512;
         }

         this.setFlag(flag, true);
      }
   }

   /**
    * Tests the flag group of one type: 1 is 16384|32768, 2 is 1024 through 8192, 5 is 65536
    * through 2097152, 6 is 256|512; other types give false.
    */
   private boolean matchesBonusType(int bonusType) {
      boolean result = false;
      switch(bonusType) {
      case 1:
         result = this.hasFlag(49152);
         return result;
      case 2:
         result = this.hasFlag(15360);
         return result;
      case 3:
      case 4:
      default:
         return result;
      case 5:
         result = this.hasFlag(4128768);
         return result;
      case 6:
         result = this.hasFlag(768);
         return result;
      }
   }

   public static void setGlobalMode(int mode) {
      globalMode = mode;
   }

   private boolean isSpecialKind() {
      boolean result = false;
      short kind = this.coords[4];
      if (kind == 7 || kind == 4 || kind == 5 || kind == 6) {
         result = true;
      }

      return result;
   }

   public static int getGlobalMode() {
      return globalMode;
   }

   /**
    * Every tile in the group must have each slot from 0 through getMaxDepth() inclusive free, as
    * canPlace needs for a new piece. Null group entries are skipped.
    */
   public final boolean isFullyFilled(boolean checkAll) {
      TileMap map = CityManager.getInstance().currentCity.tileMap;
      BoardTile[] group = map.getTileGroup(map.findOpenTile(this));
      int count = group.length;

      for(int i = 0; i < count; ++i) {
         if (group[i] != null) {
            BoardTile tile = group[i];
            int depth = SpawnManager.getMaxDepth() + 1;

            for(int slot = 0; slot < depth; ++slot) {
               if (tile.getOccupant(slot) != null) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Stores the piece only when it is null or not on the board; a piece already on the board is
    * ignored without error, and a stored null reads back as empty.
    */
   public final void putOccupant(MovingPiece piece, int slot) {
      if (piece == null || !piece.isOnBoard()) {
         if (this.occupantsById == null) {
            this.occupantsById = new HashMap();
         }

         this.occupantsById.put(slot, piece);
      }

   }

   /**
    * Flag 32 is what findOwnerItem checks before searching the owner's markers.
    */
   public final void setMarked(Marker marker) {
      this.setFlag(32, marker != null);
   }

   /**
    * Runs two independent steps: a special active tile gets type-2 flags unless a neighbour
    * already has them, and a startable tile rolls for types 5, 1 and 6.
    */
   public final void updateBonuses(TileMap map) {
      if (this.isSpecialActive()) {
         boolean noBonusAround = true;

         // getTileAround must return a tile for each of sides 0 to 3 here; the first neighbour
         // that is special, active and holds any type-2 flag stops the scan.
         for(int side = 0; side < 4; ++side) {
            BoardTile around = map.getTileAround(this, side);
            if (around.isSpecialActive() && around.matchesBonusType(2)) {
               noBonusAround = false;
               break;
            }
         }

         if (noBonusAround) {
            // Kinds 4 to 7 first clear all four type-2 flags, then get three of them back with one
            // left out per kind; the other special case, kind 2, gets all four.
            if (this.isSpecialKind()) {
               this.setFlag(1024, false);
               this.setFlag(2048, false);
               this.setFlag(4096, false);
               this.setFlag(8192, false);
               switch(this.coords[4]) {
               case 4:
                  this.setFlag(1024, true);
                  this.setFlag(4096, true);
                  this.setFlag(8192, true);
                  break;
               case 5:
                  this.setFlag(1024, true);
                  this.setFlag(2048, true);
                  this.setFlag(8192, true);
                  break;
               case 6:
                  this.setFlag(2048, true);
                  this.setFlag(4096, true);
                  this.setFlag(8192, true);
                  break;
               case 7:
                  this.setFlag(1024, true);
                  this.setFlag(2048, true);
                  this.setFlag(4096, true);
               }
            } else {
               this.setFlag(1024, true);
               this.setFlag(2048, true);
               this.setFlag(4096, true);
               this.setFlag(8192, true);
            }
         }
      }

      if (this.isStartable()) {
         // allTiles is rebuilt here because spawnBonus scans it for nearby tiles of the same type.
         allTiles.clear();
         Category level = this.level;
         allTiles.addAll(level.tiles);
         ArrayList<Category> children = level.neighbours;
         int count = children.size();

         for(int i = 0; i < count; ++i) {
            allTiles.addAll(children.get(i).tiles);
         }

         // Each roll is independent: a result above 15 (about 85 in 100) tries type 5, above 20
         // type 1 and above 25 type 6, and spawnBonus may still decline.
         if (MathUtil.randomIntInRange(0, 100) > 15) {
            this.spawnBonus(5);
         }

         if (MathUtil.randomIntInRange(0, 100) > 20) {
            this.spawnBonus(1);
         }

         if (MathUtil.randomIntInRange(0, 100) > 25) {
            this.spawnBonus(6);
         }
      }

   }

   /**
    * Sets a bit per side whose neighbour is active and either not marked done or this tile hidden.
    * It sets a second bit where that neighbour has more than two active neighbours of its own.
    * With recurse true, each non-empty neighbour is recomputed first, one level deep only.
    */
   public final void recalcShape(TileMap map, boolean recurse) {
      int activeMask = 0;
      int crowdedMask = 0;

      // codeLookup has 16 entries, so sideIndices can hold at most four sides for activeMask to
      // stay in range.
      for(int side = 0; side < GameConfig.sideIndices.length; ++side) {
         BoardTile around = map.getTileAround(this, side);
         if (!around.isEmpty()) {
            if (recurse && !around.isEmpty()) {
               around.recalcShape(map, false);
            }

            if (around.isActive() && (!around.isMarkedDone() || this.isHiddenTile())) {
               activeMask |= 1 << side;
               int activeNeighbours = 0;

               for(int i = 0; i < GameConfig.sideIndices.length; ++i) {
                  BoardTile next = map.getNeighbour(around, GameConfig.sideIndices[i]);
                  if (next != null && next.isActive()) {
                     ++activeNeighbours;
                  }
               }

               if (activeNeighbours > 2) {
                  crowdedMask |= 1 << side;
               }
            }
         }
      }

      if (!this.isEnabled()) {
         this.setKind(-1);
      } else {
         // Example: sides 0 and 2 active give mask 5 and kind 1; if only side 2's neighbour is
         // crowded, crowdedMask is 4 and the kind becomes 18. A crowded mask other than a single
         // bit leaves 0 or 1 unchanged.
         int kind = codeLookup[activeMask];
         if (kind == 1 || kind == 0) {
            switch(crowdedMask) {
            case 1:
               kind = 19;
               break;
            case 2:
               kind = 20;
               break;
            case 4:
               kind = 18;
               break;
            case 8:
               kind = 17;
            }
         }

         this.setKind(kind);
      }

   }

   public final void setKind(int kind) {
      this.coords[4] = (short)kind;
   }

   public final boolean hasFlag(int flag) {
      boolean result;
      if ((this.flagMask & flag) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final MovingPiece getOccupant(int slot) {
      MovingPiece result;
      if (this.occupantsById != null && this.occupantsById.containsKey(slot)) {
         result = this.occupantsById.get(slot);
      } else {
         result = null;
      }

      return result;
   }

   public final void setNeighbor(int side, BoardTile tile) {
      // The array is created on first use with four entries, so side must be 0 to 3.
      if (this.neighbors == null) {
         this.neighbors = new BoardTile[4];
      }

      this.neighbors[side] = tile;
   }

   /**
    * Flag 4 makes canPlace refuse unlocked pieces. Registering removes the tile from the terrain's
    * movableGems, while unregistering adds it back only if it is active.
    */
   public final void setRegistered(GameWorld world, boolean registered) {
      this.setFlag(4, registered);
      BoardController terrain = world.getTerrain();
      if (registered) {
         terrain.movableGems.remove(this);
      } else if (this.isActive()) {
         terrain.movableGems.add(this);
      }

   }

   /**
    * Reads the kind of the tile findOpenTile resolves to, not this tile's own; kinds 2 to 10
    * count, and a disabled tile never does.
    */
   public final boolean isHorizontalKind(TileMap map) {
      boolean result = false;
      if (this.isEnabled()) {
         short kind = map.findOpenTile(this).coords[4];
         if (kind == 2 || kind == 7 || kind == 4 || kind == 5 || kind == 6 || kind == 3 || kind == 10 || kind == 9 || kind == 8) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Same lookup as isHorizontalKind; kinds 11 to 14 count as vertical.
    */
   public final boolean isVerticalKind(TileMap map) {
      boolean result = false;
      if (this.isEnabled()) {
         short kind = map.findOpenTile(this).coords[4];
         if (kind == 13 || kind == 12 || kind == 14 || kind == 11) {
            result = true;
         }
      }

      return result;
   }

   public final void setFlag(int flag, boolean enabled) {
      if (enabled) {
         this.flagMask |= flag;
      } else {
         this.flagMask = GLLib.clearBits(this.flagMask, flag);
      }

      // 4194048 covers bits 256 through 2097152, so any change to those flags, even to their
      // current value, sets the level's needsRefresh; a tile with no level skips this.
      if ((4194048 & flag) != 0 && this.level != null) {
         this.level.needsRefresh = true;
      }

   }

   /**
    * Checks the slot numbered by the piece's playerIndex. A slotLocked piece is always accepted;
    * otherwise flag 4 or a different piece in the slot refuses it, while the same piece again is
    * accepted.
    */
   public final boolean canPlace(MovingPiece piece) {
      boolean result = true;
      MovingPiece current = this.getOccupant(piece.playerIndex);
      if (!piece.slotLocked) {
         if (this.hasFlag(4)) {
            result = false;
         } else if (current != null && current != piece) {
            result = false;
         }
      }

      return result;
   }

   public final boolean isFrozen() {
      boolean result;
      if ((this.state & 512) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Sets enabled and active together, whereas markSpecial sets enabled and marked done but not
    * active.
    */
   public final void enableTile() {
      this.state |= 1;
      this.state |= 2;
   }

   public final void markSpecial() {
      this.state |= 256;
      this.state |= 1;
   }

   public final void setCaptured() {
      this.state |= 16;
   }

   public final void setBlocked() {
      this.state |= 8;
   }

   public final void setHidden() {
      this.state |= 2048;
   }

   public final void clearBurning() {
      this.state = GLLib.clearBits(this.state, 1024);
   }

   public final boolean isMarkedDone() {
      boolean result;
      if ((this.state & 256) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * The three byte getters split packedCode, so 0x030201 gives low 1, mid 2 and high 3.
    */
   public int getLowByte() {
      return this.packedCode & 255;
   }

   public int getMidByte() {
      return this.packedCode >> 8 & 255;
   }

   public int getHighByte() {
      return this.packedCode >> 16 & 255;
   }

   /**
    * -2273 has every bit set except 32, 64, 128 and 2048, the same bits hasNoStateFlags ignores.
    */
   public final void resetFlags() {
      this.state = GLLib.clearBits(this.state, -2273);
   }

   public final boolean isReserved() {
      boolean result;
      if ((this.state & 32) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isGlowing() {
      boolean result;
      if ((this.state & 64) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isLinked() {
      boolean result;
      if ((this.state & 128) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isEmpty() {
      boolean result;
      if (this.coords[0] == -1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isActive() {
      boolean result;
      if ((this.state & 2) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isBurning() {
      boolean result;
      if ((this.state & 1024) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isHiddenTile() {
      boolean result;
      if ((this.state & 2048) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isCaptured() {
      boolean result;
      if ((this.state & 8) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isEnabled() {
      boolean result;
      if ((this.state & 1) != 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isEnabledNotCaptured() {
      boolean result;
      if (this.isEnabled() && !this.isCaptured()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final boolean isStartable() {
      boolean result = false;
      short kind = this.coords[4];
      if (this.isActive() && (kind == 0 || kind == 1 || kind == 16)) {
         result = true;
      }

      return result;
   }

   public final boolean isSpecialActive() {
      boolean result = false;
      if (this.isActive() && (this.coords[4] == 2 || this.isSpecialKind())) {
         result = true;
      }

      return result;
   }

   public final boolean isMatchable() {
      boolean result = false;
      if (this.isActive()) {
         short kind = this.coords[4];
         // Kinds 17 to 20 are the crowded forms recalcShape makes from kinds 0 and 1, so they
         // match as those do.
         if (kind == 0 || kind == 1 || kind == 17 || kind == 19 || kind == 18 || kind == 20) {
            result = true;
         }
      }

      return result;
   }

   /**
    * True when state has no bits beyond 32, 64, 128 and 2048; a state of 96 counts as none, while
    * 97 does not.
    */
   public final boolean hasNoStateFlags() {
      boolean result;
      if ((this.state & -2273) != 0) {
         result = true;
      } else {
         result = false;
      }

      if (!result) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void enableFlag() {
      this.state |= 1;
   }

   public final boolean isBonusSlot() {
      boolean result;
      if (!this.hasFlag(512) && !this.hasFlag(256)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final Marker findOwnerItem() {
      // Searches only when flag 32 is set and an owner exists, returning the first marker whose
      // tile equals this one, or null.
      if (this.hasFlag(32) && this.owner != null) {
         BoardScreen screen = this.owner;
         int count = screen.particles.size();

         for(int i = 0; i < count; ++i) {
            Marker marker = screen.particles.get(i);
            if (marker.tile.equals(this)) {
               return marker;
            }
         }

         return null;
      }

      return null;
   }

   /**
    * Clears all fourteen bits from 256 through 2097152 at once, which also marks the level for
    * refresh.
    */
   public final void clearMarkBits() {
      this.setFlag(4194048, false);
   }

   public final boolean isBlockedOrCaptured() {
      boolean result;
      if (!this.isCaptured() && !this.isMarkedDone()) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final boolean isPlayable() {
      boolean result = false;
      // Requires flag 2 off, every group slot free, a matchable kind, and neither captured nor
      // marked done.
      if (!this.hasFlag(2) && this.isFullyFilled(true) && this.isMatchable() && !this.isBlockedOrCaptured()) {
         result = true;
      }

      return result;
   }

   @Override
   public final String toString() {
      return "x = " + this.coords[0] + ", y = " + this.coords[1];
   }
}
