/*
 * Holds the board as a width-by-height grid of BoardTile objects indexed [x][y]. loadMap builds
 * the grid from the size header in the /TILEMAPS pack, and loadTileIndices fills each tile with an
 * index value. Lookups go through getTile, which returns the shared emptyTile sentinel instead of
 * null for off-grid positions. The neighbour helpers turn a direction into an offset with
 * GeomUtil: either a fixed side offset or one that also depends on the row. populate and refresh
 * connect the grid to the BoardController, and canPlace combines the neighbour helpers into
 * placement rules. Several helpers return shared static scratch objects that the next call
 * overwrites.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Marker;
import com.solsatra.android.GAND.actor.ZeroOriginSprite;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.SpriteData;
import com.solsatra.gllib.pack.PackFacade;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;

public final class TileMap {
    /**
     * Scratch buffer that GeomUtil fills with a direction offset; only entries 0 and 1 are read
     * here, and it is shared by every instance and overwritten by each offset lookup.
     */
    private static int[] tmpOffset;
    /**
     * Indexed [x][y]; null until loadMap allocates it.
     */
    public BoardTile[][] tiles;
    public int width;
    public int height;
    public BoardController renderer;
    /**
     * Reused by getTileGroup, so each returned group is overwritten by the next call.
     */
    private static BoardTile[] neighbours;
    /**
     * Distinct values gathered by loadTileIndices and sorted ascending; it is static and never
     * cleared here, so values from repeated loads accumulate.
     */
    private static ArrayList<Integer> tileIndices;
    /**
     * Set by loadMap to the tile at (72, 249) and compared by identity in isSpecialTile; it is
     * emptyTile when that position lies outside the grid.
     */
    private BoardTile specialTile;
    public static int spareA;
    public static int spareB;
    /**
     * Returned by getOffsetPoint and getOffsetPointAt; callers must read x and y before the next
     * call.
     */
    private static final Point2 reusablePoint;
    /**
     * Sentinel for positions outside the grid and for slots cleared by removeEmptyTiles; one
     * object is shared by every slot that holds it.
     */
    public static BoardTile emptyTile;

    static {
        tmpOffset = new int[4];
        neighbours = new BoardTile[4];
        tileIndices = new ArrayList<Integer>();
        reusablePoint = new Point2();
        emptyTile = new BoardTile(-1, -1, -1, -1);
        spareA = 0;
        spareB = 0;
    }

    /**
     * tiles stays null until loadMap runs; the BoardController created here is wired to a world
     * later in populate.
     */
    public TileMap() {
        super();
        new Vec2();
        this.tiles = null;
        this.renderer = null;
        this.renderer = new BoardController();
    }

    /**
     * Reverses a direction among 0..3: 0 gives 2, 1 gives 3, 2 gives 0 and 3 gives 1.
     */
    public static int opposite(int direction) {
        return (direction > 1) ? (direction - 2) : (direction + 2);
    }

    /**
     * Classifies the signs of from minus to on coords[2] and coords[3], with zero counted as
     * non-negative. Both non-negative gives 0, x non-negative with y negative gives 3, x negative
     * with y non-negative gives 1, and both negative gives 2.
     */
    public static int quadrant(BoardTile from, BoardTile to) {
        int result = 0;
        int dxNonNegative = (from.coords[2] - to.coords[2] >= 0) ? 1 : 0;
        int dyNonNegative = (from.coords[3] - to.coords[3] >= 0) ? 1 : 0;
        if (dxNonNegative != 0) {
            if (dyNonNegative == 0) {
                result = 3;
            }
        } else {
            result = (dyNonNegative != 0) ? 1 : 2;
        }
        return result;
    }

    /**
     * The offset comes from setDirectionFromIndex, which also takes the row y, so the same
     * direction can give different offsets on different rows; the result is the shared
     * reusablePoint.
     */
    public static Point2 getOffsetPoint(int x, int y, int direction) {
        GeomUtil.setDirectionFromIndex(y, direction, TileMap.tmpOffset);
        TileMap.reusablePoint.set(TileMap.tmpOffset[0] + x, TileMap.tmpOffset[1] + y);
        return TileMap.reusablePoint;
    }

    /**
     * True only when both tiles are active and neither is marked done or frozen; canPlace applies
     * it to pairs of sides of a tile.
     */
    private static boolean bothOpen(BoardTile first, BoardTile second) {
        boolean result;
        if (!first.isActive() || first.isMarkedDone() || first.isFrozen() || !second.isActive() || second.isMarkedDone() || second.isFrozen()) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Returns the live static list, not a copy.
     */
    public static ArrayList<Integer> getTileIndices() {
        return TileMap.tileIndices;
    }

    /**
     * Works on the current city's map rather than this instance. It adds the four tiles at x±1 and
     * y±2, then one tile per side index from the row-dependent lookup, so the list has 4 +
     * sideIndices.length entries. Off-grid positions appear as emptyTile and may repeat.
     */
    public static ArrayList<BoardTile> getNeighbours(BoardTile tile) {
        ArrayList<BoardTile> result = new ArrayList<BoardTile>();
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        result.add(map.getTile(tile.coords[0] - 1, tile.coords[1]));
        result.add(map.getTile(tile.coords[0] + 1, tile.coords[1]));
        result.add(map.getTile(tile.coords[0], tile.coords[1] - 2));
        result.add(map.getTile(tile.coords[0], tile.coords[1] + 2));
        for (int i = 0; i < GameConfig.sideIndices.length; ++i) {
            result.add(map.getDirectionalTile(tile, GameConfig.sideIndices[i]));
        }

        return result;
    }

    /**
     * Hard-coded set of twelve grid positions; in tutorial mode canPlace rejects every tile
     * outside it.
     */
    public static boolean isRestrictedTile(BoardTile tile) {
        return tile.coords[0] == 69 && tile.coords[1] == 216 || tile.coords[0] == 69 && tile.coords[1] == 215
                || tile.coords[0] == 70 && tile.coords[1] == 216 || tile.coords[0] == 69 && tile.coords[1] == 217
                || tile.coords[0] == 70 && tile.coords[1] == 218 || tile.coords[0] == 70 && tile.coords[1] == 217
                || tile.coords[0] == 70 && tile.coords[1] == 219 || tile.coords[0] == 71 && tile.coords[1] == 218
                || tile.coords[0] == 71 && tile.coords[1] == 220 || tile.coords[0] == 71 && tile.coords[1] == 219
                || tile.coords[0] == 71 && tile.coords[1] == 221 || tile.coords[0] == 72 && tile.coords[1] == 220;
    }

    /**
     * Active tiles step by the fixed side offset, inactive ones by the row-dependent offset. A
     * null tile gives null, and a step off the grid gives emptyTile.
     */
    public final BoardTile getNeighbour(BoardTile tile, int direction) {
        BoardTile result = null;
        if (tile != null) {
            if (tile.isActive()) {
                GeomUtil.setSideDirection(direction, TileMap.tmpOffset);
            }
            else {
                GeomUtil.setDirectionFromIndex(tile.coords[1], direction, TileMap.tmpOffset);
            }

            result = this.getTile(tile.coords[0] + TileMap.tmpOffset[0], tile.coords[1] + TileMap.tmpOffset[1]);
        }

        return result;
    }

    /**
     * The order of steps matters. The controller is first bound to world, then the groups of the
     * previous active gems are reset and the list is cleared. Next, every tile that is not yet
     * enabled is classified from the pixel data of mapIndex, and refresh finally places gems on
     * the active tiles.
     */
    public final void populate(GameWorld world, int mapIndex) {
        BoardController controller = this.renderer;
        controller.renderer = new ZeroOriginSprite(controller, controller);
        controller.world = world;
        if (CityManager.getInstance().homeCity == controller.world) {
            // Only the home city's renderer is added to the widget layer.
            world.addWidgetToLayer(controller.renderer, 3, false);
        }

        BoardController.boardMode = 0;
        controller.effects = new SpriteInstance(SpriteLoader.getSprite(2), -1);
        BoardController gemController = this.renderer;
        int gemCount = gemController.activeGems.size();
        for (int i = 0; i < gemCount; ++i) {
            // getTileGroup reuses one array, so each group is fully processed before the next
            // call.
            BoardTile[] group = gemController.world.tileMap.getTileGroup(gemController.activeGems.get(i));
            for (int j = 0; j < group.length; ++j) {
                group[j].resetFlags();
            }
        }

        gemController.activeGems.clear();
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                BoardTile tile = this.tiles[x][y];
                if (!tile.isEnabled()) {
                    int pixel = SpriteData.getPixel(mapIndex, x, y);
                    // A value below 65535 makes the tile's four-tile group part of the board; any
                    // other value sets kind -1 on the single tile.
                    if (pixel < 65535) {
                        this.markTileGroup(tile);
                        this.addTileSprites(world, tile);
                        // Pixel value 21 also queues every tile of the group as dirty; the group
                        // is fetched again because the calls above overwrote the shared array.
                        if (pixel == 21) {
                            BoardTile[] group = this.getTileGroup(tile);
                            for (int k = 0; k < group.length; ++k) {
                                world.dirtyTiles.add(group[k]);
                                group[k].setFlag(1, false);
                            }
                        }
                    }
                    else {
                        tile.setKind(-1);
                    }
                }
            }
        }

        this.refresh(world);
    }

    /**
     * Detaches each marker found on a tile of the group and removes it from world; tiles without a
     * marker are skipped.
     */
    public final void addTileSprites(GameWorld world, BoardTile tile) {
        BoardTile[] group = this.getTileGroup(tile);
        int i = 0;
        while (i < group.length) {
            Marker marker = group[i].findOwnerItem();
            if (marker != null) {
                marker.detach();
                world.removeEntity(marker);
            }

            ++i;
        }
    }

    /**
     * Depth-first backtracking search for a simple path of exactly length tiles that starts at
     * tile. A step may only go to a side neighbour that is not empty, is enabled, is not the
     * special tile and is not already in path. On success path holds the tiles in order; on
     * failure tile is removed again, so path is left as it was before the call. Example: length 1
     * returns true at once with path [tile].
     */
    public final boolean searchPath(BoardTile tile, int length, ArrayList<BoardTile> path) {
        path.add(tile);
        if (path.size() != length) {
            for (int i = 0; i < GameConfig.sideIndices.length; ++i) {
                BoardTile next = this.getTileAround(tile, GameConfig.sideIndices[i]);
                if (!next.isEmpty() && next.isEnabled() && !this.isSpecialTile(next) && !path.contains(next) && this.searchPath(next, length, path)) {
                    return true;
                }
            }

            path.remove(tile);
            return false;
        }

        return true;
    }

    /**
     * Always uses the row-dependent offset, unlike getNeighbour, which switches on isActive; a
     * null tile gives null, and an off-grid step gives emptyTile.
     */
    public final BoardTile getDirectionalTile(BoardTile tile, int direction) {
        BoardTile result = null;
        if (tile != null) {
            GeomUtil.setDirectionFromIndex(tile.coords[1], direction, TileMap.tmpOffset);
            result = this.getTile(tile.coords[0] + TileMap.tmpOffset[0], tile.coords[1] + TileMap.tmpOffset[1]);
        }

        return result;
    }

    /**
     * Same switch as getNeighbour but taking coordinates: empty or inactive tiles use the
     * row-dependent offset, active ones the side offset. The result is the shared reusablePoint.
     */
    public final Point2 getOffsetPointAt(int x, int y, int direction) {
        BoardTile tile = this.getTile(x, y);
        if (tile == null || (tile.isEmpty()) || !tile.isActive()) {
            GeomUtil.setDirectionFromIndex(y, direction, TileMap.tmpOffset);
        }
        else {
            GeomUtil.setSideDirection(direction, TileMap.tmpOffset);
        }

        TileMap.reusablePoint.set(TileMap.tmpOffset[0] + x, TileMap.tmpOffset[1] + y);
        return TileMap.reusablePoint;
    }

    /**
     * Adds the tile found by findOpenTile only when it is not already in result, so repeated calls
     * build a list without duplicates. Tiles that are empty, disabled, flagged 2 or special add
     * nothing.
     */
    public void addAdjacentTile(BoardTile tile, ArrayList<BoardTile> result) {
        if (!tile.isEmpty() && (tile.isEnabled()) && !tile.hasFlag(2) && !this.isSpecialTile(tile)) {
            BoardTile openTile = this.findOpenTile(tile);
            if (!result.contains(openTile)) {
                result.add(openTile);
            }
        }
    }

    /**
     * Collects the active tiles that getNeighbour reaches for directions 0 to sideIndices.length -
     * 1, then checks whether to is among them. from must not be null, because getNeighbour returns
     * null for it.
     */
    public final boolean isReachable(BoardTile from, BoardTile to) {
        int direction = 0;
        ArrayList<BoardTile> activeNeighbours = new ArrayList<BoardTile>();
        while (direction < GameConfig.sideIndices.length) {
            BoardTile neighbour = this.getNeighbour(from, direction);
            if (neighbour.isActive()) {
                activeNeighbours.add(neighbour);
            }

            ++direction;
        }

        return activeNeighbours.contains(to);
    }

    /**
     * Always uses the fixed side offset, whatever the tile's state.
     */
    public final BoardTile getTileAround(BoardTile tile, int direction) {
        BoardTile result = null;
        if (tile != null) {
            GeomUtil.setSideDirection(direction, TileMap.tmpOffset);
            result = this.getTile(tile.coords[0] + TileMap.tmpOffset[0], tile.coords[1] + TileMap.tmpOffset[1]);
        }

        return result;
    }

    /**
     * Checks that a sizeX by sizeY block at (x, y) fits in the grid. For width 10, x 9 with sizeX
     * 1 passes because 9 + 1 <= 10, while x 10 fails.
     */
    public final boolean isInBounds(int x, int y, int sizeX, int sizeY) {
        return x >= 0 && y >= 0 && x + sizeX <= this.width && y + sizeY <= this.height;
    }

    /**
     * Called at the end of populate; gems are placed for active tiles only, and dirty is set once
     * after the whole grid has been visited.
     */
    public final void refresh(GameWorld world) {
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                BoardTile tile = this.tiles[x][y];
                if (tile.isActive()) {
                    this.renderer.placeGem(world, tile, false);
                }
            }
        }

        this.renderer.dirty = true;
    }

    /**
     * Needs the tiles from loadMap, and the pack's size header must match width and height, or
     * tiles[column][row] goes out of range. The pack is opened and closed here only when
     * networkEnabled is false.
     */
    public final void loadTileIndices() {
        if (!GameConfig.networkEnabled) {
            PackFacade.openPack("/TILEMAPS");
        }

        // entry 12 holds the map size, entry 13 one 16-bit value per tile
        byte[] header = PackFacade.manager.readEntry(12);
        short columns = GLLib.readShort(header, 0);
        short rows = GLLib.readShort(header, 2);
        byte[] data = PackFacade.manager.readEntry(13);
        int offset = 0;
        // The data is row-major: offset advances two bytes per tile, column by column within each
        // row.
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                int value = GLLib.readShort(data, offset);
                // -1 becomes -2, and other values are halved with truncation toward zero. The
                // result is then scaled by 181.0194, truncated, and clamped to at least -1.
                // Examples: 4 gives 2 and then 362; 3 gives 1 and then 181; -1 gives -2, then
                // -362, which is clamped to -1.
                if (value == -1) {
                    value--;
                }
                else {
                    value /= 2;
                }

                int scaled = (int) (value * 181.0194F);
                int index = GeomUtil.clampInt(scaled, -1, scaled);
                // Keeps tileIndices distinct; the list is sorted ascending after the loop.
                if (!TileMap.tileIndices.contains(index)) {
                    TileMap.tileIndices.add(Integer.valueOf(index));
                }

                // Stored as a short in slot 5 of the tile's coords.
                this.tiles[column][row].coords[5] = ((short) index);
                offset += 2;
            }
        }

        Collections.sort(TileMap.tileIndices);
        if (!GameConfig.networkEnabled) {
            PackFacade.manager.close();
        }
    }

    /**
     * Replaces each tile that has no level and has state bit 16 clear with the shared emptyTile;
     * afterwards getTile returns the sentinel for that position, just as it does for off-grid
     * ones.
     */
    public final void removeEmptyTiles() {
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                if (this.tiles[x][y].level == null && (this.tiles[x][y].state & 16) == 0) {
                    this.tiles[x][y] = TileMap.emptyTile;
                }
            }
        }
    }

    /**
     * Must run first, because it sets width and height from the pack's size header and allocates
     * the grid that every other method uses. Each tile gets the pixel position that
     * GameWorld.setCursorTileAt writes into GameWorld.pixelX and pixelY.
     */
    public final void loadMap() {
        if (!GameConfig.networkEnabled) {
            PackFacade.openPack("/TILEMAPS");
        }

        byte[] header = PackFacade.manager.readEntry(12);
        this.width = GLLib.readShort(header, 0);
        this.height = GLLib.readShort(header, 2);
        if (!GameConfig.networkEnabled) {
            PackFacade.manager.close();
        }

        new Vec2();
        int[] dimensions = new int[2];
        dimensions[0] = this.width;
        dimensions[1] = this.height;
        // Reflective allocation of a width by height BoardTile array, indexed [x][y].
        this.tiles = (BoardTile[][]) Array.newInstance(BoardTile.class, dimensions);
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                GameWorld.setCursorTileAt(x, y);
                int pixelX = GameWorld.pixelX;
                int pixelY = GameWorld.pixelY;
                this.tiles[x][y] = new BoardTile(x, y, pixelX, pixelY);
            }
        }

        // Runs after the grid is filled; an off-grid position yields emptyTile.
        this.specialTile = this.getTile(72, 249);
    }

    /**
     * Collects tile, its row-dependent neighbour in direction 1, its neighbour in direction 0, and
     * the direction 0 neighbour of the direction 1 neighbour. The result is the shared neighbours
     * array, which the next call overwrites.
     */
    public final BoardTile[] getTileGroup(BoardTile tile) {
        TileMap.neighbours[0] = tile;
        TileMap.neighbours[1] = this.getDirectionalTile(tile, 1);
        TileMap.neighbours[2] = this.getDirectionalTile(tile, 0);
        TileMap.neighbours[3] = this.getDirectionalTile(TileMap.neighbours[1], 0);
        return TileMap.neighbours;
    }

    /**
     * The first tile of the group gets enableTile and the other three get enableFlag.
     */
    public final void markTileGroup(BoardTile tile) {
        BoardTile[] group = this.getTileGroup(tile);
        for (int i = 0; i < group.length; ++i) {
            if (i == 0) {
                group[i].enableTile();
            }
            else {
                group[i].enableFlag();
            }
        }
    }

    /**
     * Takes at most three steps, using directions 3, 2 and 1 in turn, each from the previous
     * position. It stops at the first tile that is non-empty and active, and returns start itself
     * when start is already such a tile. If no such tile is found, the tile after the third step
     * is returned even when it is empty or inactive.
     */
    public final BoardTile findOpenTile(BoardTile start) {
        int direction = 3;
        int x = start.coords[0];
        int y = start.coords[1];
        BoardTile tile = start;
        while (direction > 0 && (tile.isEmpty() || !tile.isActive())) {
            Point2 next = TileMap.getOffsetPoint(x, y, direction);
            x = next.x;
            y = next.y;
            tile = this.getTile(x, y);
            --direction;
        }

        return tile;
    }

    /**
     * The checks run in order, and the first failure returns false: tutorial restriction, grid
     * bounds and owner state, contact with an active or blocked side, free slots, blocked opposite
     * pairs, and finally the marked-done rule.
     */
    public final boolean canPlace(BoardTile tile) {
        // In tutorial mode only the positions listed in isRestrictedTile can pass.
        if (tile != null && (QuestManager.getTutorialMode()) && !TileMap.isRestrictedTile(tile)) {
            return false;
        }

        // Both loops run once. The tile must lie inside the grid, have a busy owner and carry no
        // state flags.
        for (int i = 0; i <= 0; ++i) {
            for (int j = 0; j <= 0; ++j) {
                if (tile == null || tile.coords[0] < 0 || tile.coords[1] < 0 || tile.coords[0] >= this.width || tile.coords[1] >= this.height || tile.owner == null || !tile.owner.isBusy() || !tile.hasNoStateFlags()) {
                    return false;
                }

                this.getNeighbour(tile, 3);
            }

            this.getNeighbour(tile, 0);
        }

        // the tile must touch an active or blocked tile
        boolean hasSupport = false;
        for (int side = 0; side <= 3; ++side) {
            BoardTile around = this.getTileAround(tile, side);
            if (around != null && (around.isActive() || (around.isBlockedOrCaptured()))) {
                hasSupport = true;
                break;
            }
        }

        if (!hasSupport) {
            return false;
        }

        // Uses the current city's map and the static BoardTile.slots array. Each of the three
        // row-dependent neighbours stored there must have no state flags and an owner.
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        BoardTile.slots[0] = map.getDirectionalTile(tile, 1);
        BoardTile.slots[1] = map.getDirectionalTile(tile, 0);
        BoardTile.slots[2] = map.getDirectionalTile(BoardTile.slots[1], 1);
        BoardTile[] slots = BoardTile.slots;
        int slotCount = slots.length;
        boolean slotsFree = true;
        for (int i = 0; i < slotCount; ++i) {
            BoardTile slot = slots[i];
            if (!slot.hasNoStateFlags() || slot.owner == null) {
                slotsFree = false;
                break;
            }
        }

        if (!slotsFree) {
            return false;
        }

        // Looks at the tiles two columns left and right and four rows up and down. If such a tile
        // is active and the given pair of tile's sides are both open by bothOpen, placement is
        // refused.
        BoardTile other = this.getTile(tile.coords[0] - 2, tile.coords[1]);
        if (other != null && (other.isActive()) && TileMap.bothOpen(this.getTileAround(tile, 1), this.getTileAround(tile, 2))) {
            return false;
        }

        other = this.getTile(tile.coords[0] + 2, tile.coords[1]);
        if (other != null && (other.isActive()) && TileMap.bothOpen(this.getTileAround(tile, 0), this.getTileAround(tile, 3))) {
            return false;
        }

        other = this.getTile(tile.coords[0], tile.coords[1] - 4);
        if (other != null && (other.isActive()) && TileMap.bothOpen(this.getTileAround(tile, 2), this.getTileAround(tile, 3))) {
            return false;
        }

        other = this.getTile(tile.coords[0], tile.coords[1] + 4);
        if (other != null && (other.isActive()) && TileMap.bothOpen(this.getTileAround(tile, 1), this.getTileAround(tile, 0))) {
            return false;
        }

        // A tile that is itself marked done is refused. A marked-done side neighbour whose next
        // tile in the same direction is not marked done is accepted only when some other side of
        // tile is enabled.
        for (int i = 0; i < GameConfig.sideIndices.length; ++i) {
            if (tile.isMarkedDone()) {
                return false;
            }

            BoardTile next = this.getTileAround(tile, GameConfig.sideIndices[i]);
            if (next.isMarkedDone() && !(this.getTileAround(next, GameConfig.sideIndices[i])).isMarkedDone()) {
                boolean hasOtherEnabled = false;
                for (int j = 0; j < GameConfig.sideIndices.length; ++j) {
                    if (j != i && (this.getTileAround(tile, GameConfig.sideIndices[j])).isEnabled()) {
                        hasOtherEnabled = true;
                    }
                }

                if (!hasOtherEnabled) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Identity comparison: true only for the exact object stored by loadMap.
     */
    public final boolean isSpecialTile(BoardTile tile) {
        boolean result;
        if (this.specialTile == tile) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Never returns null, because off-grid coordinates give emptyTile, so callers can call methods
     * on the result directly.
     */
    public final BoardTile getTile(int x, int y) {
        BoardTile result;
        if (this.isInBounds(x, y, 1, 1)) {
            result = this.tiles[x][y];
        }
        else {
            result = TileMap.emptyTile;
        }

        return result;
    }
}
