/*
 * Tracks the tiles placed on a board in activeGems and, by their flags, in movableGems and the
 * three type lists. It places, detaches, saves, loads and rolls back these tiles, and searches for
 * straight lines or connected clusters of free tiles. The pointer callbacks remember a pressed
 * tile and, after a long hold, show a swipe panel that a later release or hold cancels. The static
 * boardMode decides how tiles queued in toRemove are drawn and whether resolveMarked detaches them
 * or only drops them. world and renderer must be set before tiles are placed, loaded or removed,
 * and effects before a non-empty toRemove is drawn.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.Collections;

public final class BoardController implements InputState {

    /**
     * Shared by every controller. In mode 0 markRemovable queues tiles, in mode 1 clearMarked
     * detaches the queue, and in mode 2 discardMarked drops it. drawGemSprites also picks its
     * frame from this value.
     */
    public static int boardMode = 0;
    /**
     * Created by isReleased after a long hold on pendingGem; cancelSwipe resets and clears it.
     */
    public ScaledSprite swipePanel;
    /**
     * The tile taken by the last press on an enabled tile; isReleased compares it with the tile
     * under the pointer. A press on a disabled tile leaves the previous value in place.
     */
    private BoardTile pendingGem;

    public GameWorld world;
    public TileHitTester renderer;
    /**
     * Set whenever tiles are placed or detached. It is cleared only when saveGems writes
     * activeGems rather than the edit copy.
     */
    public boolean dirty;
    public SpriteInstance effects;
    /**
     * Tiles queued by markRemovable. drawGemSprites draws a frame over each of them, and
     * resolveMarked consumes them according to boardMode.
     */
    public ArrayList<BoardTile> toRemove;
    /**
     * Every tile addGem took, blocked or captured ones included; the contains check in addGem
     * keeps duplicates out.
     */
    public ArrayList<BoardTile> activeGems;
    /**
     * The part of activeGems that is neither blocked nor captured and lacks flag 2. The three type
     * lists below are subsets of it split by isMatchable, isMarkedDone and isCaptured, so one tile
     * may sit in several of them.
     */
    public ArrayList<BoardTile> movableGems;
    public ArrayList<BoardTile> typeAGems;
    public ArrayList<BoardTile> typeBGems;
    public ArrayList<BoardTile> typeCGems;
    /**
     * While roads are edited, the road tiles as they were before; saveGems stores this copy.
     */
    public ArrayList<BoardTile> filteredList;
    /**
     * What GameWorld.updateRoadConnections last found walking the roads from their entry tiles.
     */
    public ArrayList<BoardTile> connected = new ArrayList<BoardTile>();
    public ArrayList<BoardTile> unconnected = new ArrayList<BoardTile>();
    public ArrayList<BoardTile> bridges = new ArrayList<BoardTile>();
    public ArrayList<BoardTile> crossings = new ArrayList<BoardTile>();
    public ArrayList<BoardTile> roads = new ArrayList<BoardTile>();

    public BoardController() {
        this.toRemove = new ArrayList<BoardTile>();
        this.activeGems = new ArrayList<BoardTile>();
        this.movableGems = new ArrayList<BoardTile>();
        this.typeAGems = new ArrayList<BoardTile>();
        this.typeBGems = new ArrayList<BoardTile>();
        this.typeCGems = new ArrayList<BoardTile>();
    }

    /**
     * Takes one step from tile in direction i and appends the neighbour to accumulator. It returns
     * null and adds nothing once accumulator already holds n tiles, when the neighbour is empty,
     * disabled or special, or when the tile it grows from is blocked or captured. The cap at n is
     * what ends searchChain's loop once the line is long enough.
     */
    private static BoardTile findNeighbor(BoardTile tile, TileMap map, int n, int i,
            ArrayList<BoardTile> accumulator) {
        if (accumulator.size() == n)
            return null;

        BoardTile neighbor = map.getTileAround(tile, i);
        if (neighbor.isEmpty()) {
            return null;
        }

        if (!neighbor.isEnabled() || map.isSpecialTile(neighbor)) {
            return null;
        }

        if (tile.isBlockedOrCaptured()) {
            return null;
        }

        accumulator.add(neighbor);
        return neighbor;
    }

    /**
     * Grows a straight line through tile in direction and its opposite, and succeeds only when
     * exactly targetNeeded tiles are found. Example with targetNeeded 3: A alone, forward B makes
     * two, backward C makes three, and on the next pass the cap stops both ends. The line is then
     * sorted with XOrderComparator, and with hasSpecialToProcess the middle tile (index size / 2,
     * here 1) must be isSpecialActive. On failure accumulator keeps the partial line.
     */
    private boolean searchChain(BoardTile tile, TileMap board, int targetNeeded, int direction,
            ArrayList<BoardTile> accumulator, boolean hasSpecialToProcess) {
        // Clearing first lets findMove reuse one output list for every attempt.
        accumulator.clear();
        accumulator.add(tile);

        boolean progressing = true;
        BoardTile forward = tile;
        BoardTile backward = tile;
        int oppositeDir = TileMap.opposite(direction);

        // Extend the line both ways until neither end can grow
        while (progressing) {
            BoardTile nextForward = findNeighbor(forward, board, targetNeeded, direction, accumulator);
            boolean fwdMoved = nextForward != null;
            // An end that cannot grow stays where it is, so the other end can keep extending
            // alone.
            if (!fwdMoved)
                nextForward = forward;

            BoardTile nextBackward = findNeighbor(backward, board, targetNeeded, oppositeDir, accumulator);
            boolean bwdMoved = nextBackward != null;
            if (bwdMoved) {
                backward = nextBackward;
            }

            forward = nextForward;
            progressing = fwdMoved || bwdMoved;
        }

        if (accumulator.size() == targetNeeded) {
            Collections.sort(accumulator, new XOrderComparator(this));
            if (hasSpecialToProcess) {
                BoardTile midpoint = accumulator.get(accumulator.size() / 2);
                if (!midpoint.isSpecialActive())
                    return false;
            }
            return true;
        }

        return false;
    }

    public static void setBoardMode(int mode) {
        boardMode = mode;
    }

    public static int getBoardMode() {
        return boardMode;
    }

    /**
     * Collects a breadth-first cluster of up to targetSize tiles from startTile over the four
     * sides in GameConfig.sideIndices. A neighbour joins only if it is enabled, not blocked or
     * captured, not special and not yet collected; startTile itself is not checked. The method
     * returns true once output reaches targetSize and false when a full layer adds nothing.
     * Example, targetSize 3, where S has free neighbours N1 and N2: expanding S adds N1 and then
     * N2, size 3 breaks the side loop, and the method returns true. With targetSize 1 it returns
     * true at once.
     */
    public final boolean collectConnected(BoardTile startTile, TileMap tileMap, int targetSize,
            ArrayList<BoardTile> output) {
        output.clear();
        output.add(startTile);
        // cursor and end bound the layer being expanded; tiles added during a pass are expanded
        // only in the next pass.
        int cursor = 0;

        // Breadth-first growth over free neighbours until the target size is reached
        while (output.size() != targetSize) {
            int prevSize = output.size();
            int end = prevSize;

            while (cursor < end) {
                if (output.size() == targetSize)
                    return true;

                BoardTile current = output.get(cursor);

                for (int j = 0; j < 4; ++j) {
                    BoardTile neighbor = tileMap.getTileAround(current, GameConfig.sideIndices[j]);
                    if (neighbor.isEnabled() && !neighbor.isBlockedOrCaptured() && !tileMap.isSpecialTile(neighbor)) {
                        if (!output.contains(neighbor)) {
                            output.add(neighbor);

                            if (output.size() == targetSize)
                                break;
                        }
                    }
                }

                cursor++;
            }

            // No growth over a whole layer means the reachable cluster is smaller than targetSize.
            if (prevSize == output.size())
                return false;

            cursor = end;
        }

        return true;
    }

    /**
     * Tries each active gem in turn as the base of a straight line of targetNeeded tiles, first in
     * direction 3 and then in direction 2, through searchChain. It skips tiles with flag 2,
     * special tiles and blocked or captured ones. On the first match the line is left in out and
     * true returned; after one full pass without a match out is emptied and false returned.
     * Example: with five gems and start 3, the order is 3, 4, 0, 1, 2.
     */
    public final boolean findMove(ArrayList<BoardTile> out, int targetNeeded, boolean collectSpecials) {
        TileMap map = this.world.tileMap;
        int total = this.activeGems.size();
        if (total == 0) {
            out.clear();
            return false;
        }
        // Start at a random gem and wrap around the list once
        int start = MathUtil.randomIntInRange(0, total);
        int idx = start;

        do {
            BoardTile cur = this.activeGems.get(idx);

            boolean skip = cur.hasFlag(2) || map.isSpecialTile(cur) || cur.isBlockedOrCaptured();
            if (!skip) {
                if (searchChain(cur, map, targetNeeded, 3, out, collectSpecials)) {
                    return true;
                }

                if (searchChain(cur, map, targetNeeded, 2, out, collectSpecials)) {
                    return true;
                }
            }

            ++idx;
            if (idx == total)
                idx = 0;
        } while (idx != start);

        // This is needed because a failed searchChain leaves its partial line in out.
        out.clear();
        return false;
    }

    /**
     * Marks the tile's group on the map and adds its sprites to this controller's world, not to
     * the gameWorld argument, then registers it through addGem. dirty is set even when addGem
     * finds the tile already active.
     */
    public final void placeGem(GameWorld gameWorld, BoardTile tile, boolean a) {
        this.dirty = true;
        TileMap map = gameWorld.tileMap;

        map.markTileGroup(tile);

        map.addTileSprites(this.world, tile);
        this.addGem(gameWorld, tile, a);
    }

    /**
     * Reshapes the tile on every call, but does the rest only for a tile not yet in activeGems.
     * For such a tile it refreshes bonuses on it and its active, free neighbours, queues it
     * through markRemovable when coords[4] is not -1, and files it into the movable and type
     * lists. It then adds the tile to activeGems and its level and gives the hit tester every tile
     * of its group. Blocked or captured tiles skip the bonus and list steps but still join
     * activeGems, the level and the hit tester.
     */
    public final void addGem(GameWorld gameWorld, BoardTile tile, boolean expand) {
        tile.recalcShape(gameWorld.tileMap, true);

        if (!this.activeGems.contains(tile)) {
            if (!tile.isBlockedOrCaptured()) {
                TileMap tileMap = gameWorld.tileMap;
                tile.updateBonuses(tileMap);

                for (int i = 0; i < 4; ++i) {
                    BoardTile neighbour = tileMap.getTileAround(tile, i);
                    if (neighbour.isActive() && !neighbour.isBlockedOrCaptured()) {
                        // The neighbour's mark bits are cleared before its bonuses are recomputed,
                        // as detachGem also does on removal.
                        neighbour.clearMarkBits();
                        neighbour.updateBonuses(tileMap);
                    }
                }

                if (tile.coords[4] != -1) {
                    this.markRemovable(tile);
                }

                // Tiles with flag 2 stay out of movableGems and the type lists. findMove also
                // skips them, and only they can be queued by markRemovable.
                if (!tile.hasFlag(2)) {
                    this.movableGems.add(tile);

                    if (tile.isMatchable()) {
                        this.typeAGems.add(tile);
                    }

                    if (tile.isMarkedDone()) {
                        this.typeBGems.add(tile);
                    }

                    if (tile.isCaptured()) {
                        this.typeCGems.add(tile);
                    }
                }
            }

            this.activeGems.add(tile);

            tile.level.addTo(tile, expand);
            TileHitTester hitTester = this.renderer;
            BoardTile[] tileGroup = this.world.tileMap.getTileGroup(tile);
            Collections.addAll(hitTester.tiles, tileGroup);

            // Bounds are recomputed once the whole group is in the hit tester's list.
            hitTester.updateBounds();
        }
    }

    /**
     * Always consumes the press; the tile is kept for isReleased only if it is enabled.
     */
    @Override
    public final boolean isPressed() {
        BoardTile gem = GameWorld.findEntityAtScreen();
        if (gem.isEnabled()) {
            this.pendingGem = gem;
        }

        return true;
    }

    /**
     * Does nothing while the world is paused or outside the home city. Without a pending tile, or
     * when InputManager reports released or inactive, it only finishes a pending building switch.
     * Otherwise it finishes a pending building switch if there is one. Failing that, it cancels a
     * finished swipe panel and resumes the world, or opens the panel on pendingGem after a hold
     * longer than 400 with overlays visible and no good accident. It returns false, after
     * cancelling, when the tile under pointer 0 is not pendingGem.
     */
    @Override
    public final boolean isReleased() {
        if (this.world.paused || CityManager.getInstance().homeCity != this.world)
            return true;

        if (this.pendingGem == null || InputManager.isReleased() || !InputManager.isActive()) {
            if (this.world.lastBuilding != null) {
                this.world.lastBuilding.finishSwitch(true, true);
                this.world.lastBuilding = null;
            }
            return true;
        }

        BoardTile releaseGem = GameWorld.findTileAt(PointerInput.getPointerX(0), PointerInput.getPointerY(0));

        Unit selected = this.world.lastBuilding;
        if (selected != null) {
            selected.finishSwitch(true, true);
            this.world.lastBuilding = null;
        } else {

            if (this.swipePanel != null && this.swipePanel.isFinished()
                    && !AccidentManager.getInstance().isGoodAccidentActive()) {
                // cancelSwipe clears pendingGem, so the comparison below fails for any tile found
                // under the pointer and the method returns false.
                this.cancelSwipe();
                this.world.resumeFromPause(false);

            }

            else if (InputManager.isHeldLongerThan(400) && !AccidentManager.getInstance().isGoodAccidentActive()
                    && GameWorld.areOverlaysVisible() && this.swipePanel == null) {
                this.swipePanel = new ScaledSprite();
                this.swipePanel.setSprite(SpriteLoader.getSprite(8));
                // Uses the same coords[2] and coords[3] for position and coords[5] for depth that
                // drawGemSprites passes to drawing.
                this.swipePanel.x = this.pendingGem.coords[2];
                this.swipePanel.y = this.pendingGem.coords[3];
                this.swipePanel.z = this.pendingGem.coords[5];
                this.swipePanel.play(9, 1);
            }
        }

        if (releaseGem != this.pendingGem) {
            this.cancelSwipe();
            return false;
        }
        return true;
    }

    /**
     * Drops the pending tile and any swipe panel, and consumes the event.
     */
    @Override
    public final boolean isHeld() {
        this.cancelSwipe();
        return true;
    }

    /**
     * Writes the count of tiles that are neither blocked nor captured as a short under 3022. Each
     * such tile then gets a sub-record with coords[0] under 3023 and coords[1] under 3024, at
     * consecutive keys from 3025. Example: five tiles with two blocked write 3, with records at
     * 3025, 3026 and 3027. While filteredList holds an edit copy, that copy is saved instead of
     * activeGems and dirty stays set.
     */
    public final void saveGems(RecordStore output) {
        ArrayList<BoardTile> source = this.activeGems;
        if (this.filteredList != null && !this.filteredList.isEmpty()) {
            source = this.filteredList;
        } else {
            this.dirty = false;
        }

        int total = source.size();
        int skipCount = 0;

        for (int i = 0; i < total; ++i) {
            if (source.get(i).isBlockedOrCaptured()) {
                skipCount++;
            }
        }

        // Counts above 32767 wrap in the short cast, and loadGems reads back this same short.
        output.put(3022, new Variant((short) (total - skipCount)));
        int written = 0;

        for (int i = 0; i < total; ++i) {
            BoardTile gem = source.get(i);
            if (!gem.isBlockedOrCaptured()) {
                RecordStore gemData = new RecordStore();

                gemData.put(3023, new Variant(gem.coords[0]));
                gemData.put(3024, new Variant(gem.coords[1]));

                output.put(3025 + written, new Variant(gemData));
                written++;
            }
        }
    }

    /**
     * Empties the board and rebuilds it from what saveGems wrote. Each active tile is reset, given
     * kind -1, removed from its level and detached, and all lists are cleared. Each saved tile is
     * then looked up by its two coordinates, has its group marked and its shape recalculated, and
     * is added to its level if it has one. Unlike addGem, this does not refill activeGems, the
     * other lists or the hit tester.
     */
    public final void loadGems(RecordStore cfg) {
        TileMap board = this.world.tileMap;

        int gemCount = this.activeGems.size();
        for (int i = 0; i < gemCount; ++i) {
            BoardTile gem = this.activeGems.get(i);

            gem.resetFlags();
            gem.setKind(-1);

            gem.level.removeFrom(this.world.tileMap, gem);
            this.detachGem(gem);
        }

        this.activeGems.clear();
        this.movableGems.clear();
        this.typeAGems.clear();
        this.typeBGems.clear();
        this.typeCGems.clear();

        // Record i sits at 3025 + i because saveGems numbers the records without gaps.
        short total = cfg.get(3022).getShort();

        for (int i = 0; i < total; i++) {
            RecordStore gemData = cfg.get(3025 + i).getRecords();
            short x = gemData.get(3023).getShort();
            short y = gemData.get(3024).getShort();

            BoardTile gem = board.getTile(x, y);
            board.markTileGroup(gem);
            gem.recalcShape(board, true);
            Category level = gem.level;
            if (level != null) {
                level.addTo(gem, false);
            }
        }
    }

    /**
     * Puts the road tiles back as they were when editing began (filteredList) and forgets the copy:
     * roads added since are detached, roads removed since are placed again.
     */
    public final void rollback() {
        if (this.filteredList == null) {
            return;
        }
        ArrayList<BoardTile> saved = this.filteredList;
        // Cleared first, so any later saveGems writes activeGems again.
        this.filteredList = null;
        TileMap map = this.world.tileMap;
        // Walks backwards so that removing index i does not shift entries still to be visited.
        for (int i = this.activeGems.size() - 1; i >= 0; --i) {
            BoardTile tile = this.activeGems.get(i);
            if (!saved.contains(tile)) {
                this.detachGem(tile);
                this.renderer.removeTiles(map.getTileGroup(tile));
                tile.level.removeFrom(map, tile);
                this.activeGems.remove(i);
                this.movableGems.remove(tile);
                this.typeAGems.remove(tile);
                this.typeBGems.remove(tile);
                this.typeCGems.remove(tile);
            }
        }
        for (int i = 0; i < saved.size(); ++i) {
            if (!this.activeGems.contains(saved.get(i))) {
                // placeGem goes through addGem, so the tile also returns to its lists, its level
                // and the hit tester.
                this.placeGem(this.world, saved.get(i), false);
            }
        }
    }

    /**
     * Returns the shared mode to 0, where markRemovable queues tiles again, and empties the queue
     * without detaching anything.
     */
    public final void reset() {
        BoardController.setBoardMode(0);
        this.toRemove.clear();
    }

    /**
     * Releases effects if it is set. drawGemSprites calls this before acquiring effects again, and
     * clearMarked and discardMarked call it after emptying the queue.
     */
    public void updateEffects() {
        if (this.effects != null) {
            this.effects.release();
        }
    }

    /**
     * Draws one frame for each queued tile that is neither blocked nor captured, at coords[2],
     * coords[3] with depth offset coords[5]. The frame is 6 in mode 1, 0 in modes 0 and 2, and 7
     * in any other mode. effects must be set whenever toRemove is not empty.
     */
    public final void drawGemSprites() {
        updateEffects();

        if (this.toRemove != null && this.toRemove.size() > 0) {
            this.effects.acquire();

            for (int i = 0; i < this.toRemove.size(); ++i) {
                BoardTile tile = this.toRemove.get(i);
                if (!tile.isBlockedOrCaptured()) {
                    BatchRenderer.setDepthOffset(tile.coords[5]);

                    int spriteIdx = 7;
                    switch (BoardController.boardMode) {
                        case 1:
                            spriteIdx = 6;
                            break;
                        case 2:
                        case 0:
                            spriteIdx = 0;
                            break;
                        default:
                            break;
                    }

                    this.effects.sprites.drawFrameScaled(spriteIdx, tile.coords[2], tile.coords[3], 1.0f, 2.0f, 0.0f);
                    // Resets the offset so later draws in the batch are not shifted by this tile's
                    // depth.
                    BatchRenderer.setDepthOffset(0.0f);
                }
            }

            this.effects.flush();
        }
    }

    /**
     * Acts in mode 1 only. Each queued tile is detached, its group is dropped from the hit tester,
     * and it is removed from its level and from activeGems. The queue is then emptied and effects
     * released.
     */
    public final void clearMarked() {
        if (BoardController.boardMode != 1)
            return;

        if (this.toRemove != null && this.toRemove.size() > 0) {
            for (int i = 0; i < this.toRemove.size(); ++i) {
                BoardTile tile = this.toRemove.get(i);
                this.detachGem(tile);

                this.renderer.removeTiles(this.world.tileMap.getTileGroup(tile));
                tile.level.removeFrom(this.world.tileMap, tile);
            }
        }

        this.activeGems.removeAll(this.toRemove);
        this.toRemove.clear();

        this.updateEffects();
    }

    public final void cancelSwipe() {
        this.pendingGem = null;

        if (this.swipePanel != null) {
            this.swipePanel.reset();
            this.swipePanel = null;
        }
    }

    /**
     * Acts in mode 2 only: empties the queue without detaching its tiles, so they stay on the
     * board.
     */
    public final void discardMarked() {
        if (BoardController.boardMode != 2)
            return;

        this.toRemove.clear();
        this.updateEffects();
    }

    /**
     * Mode 2 discards the queue. Any other mode goes to clearMarked, which acts only in mode 1, so
     * in mode 0 the queue stays as it is.
     */
    public final void resolveMarked() {
        if (BoardController.boardMode == 2) {
            this.discardMarked();
        } else {
            this.clearMarked();
        }
    }

    /**
     * Resets flags on every tile of the group, clears the mark bits of the tile and all four
     * neighbours, and recomputes the neighbours' bonuses. Unlike the refresh in addGem, the
     * neighbours are not checked for being active or free. The lists, the level and the hit tester
     * are left to the caller.
     */
    public final void detachGem(BoardTile tile) {
        this.dirty = true;
        TileMap map = this.world.tileMap;
        BoardTile[] group = map.getTileGroup(tile);

        for (int i = 0; i < group.length; ++i) {
            group[i].resetFlags();
        }

        tile.clearMarkBits();

        for (int i = 0; i < 4; ++i) {
            BoardTile neighbour = map.getTileAround(tile, i);
            neighbour.clearMarkBits();
            neighbour.updateBonuses(map);
        }
    }

    /**
     * Queues the tile only in mode 0, when it has flag 2 and is neither blocked nor captured;
     * addGem calls this for tiles whose coords[4] is not -1.
     */
    public void markRemovable(BoardTile tile) {
        if (BoardController.boardMode == 0 && tile.hasFlag(2)
                && !tile.isBlockedOrCaptured()) {
            this.toRemove.add(tile);
        }
    }
}
