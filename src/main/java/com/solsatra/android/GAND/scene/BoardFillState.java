/*
 * Drives a board actor while it fills its footprint on the tile map. onEnter does the work once:
 * starting at the tile under the actor, it walks its footprint row by row, updating tile flags and
 * shapes and attaching the actor to selected tiles. It then marks the tiles under model anchors 9
 * and 10, sets the actor's lock from its path state, and refreshes linked tiles around the ends of
 * its path. Each frame, update and draw only forward to the actor's behaviour, style and overlay.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.gllib.math.Vector3;

public final class BoardFillState extends BaseActionState {
    /**
     * Refers to the same object as the base owner, typed as BoardActor; setOwner refreshes both so
     * they never diverge.
     */
    private BoardActor host;

    public BoardFillState() {
    }

    public BoardFillState(BoardActor host2) {
        super(host2);
        host = host2;
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        host = (BoardActor) owner;
    }

    @Override
    public final void onMessage(GroupNode message) {
    }

    @Override
    public final void update(int delta) {
        host.behaviour.updateAll();
        host.tickStyle(delta);
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void draw() {
        host.applyRenderState();
        host.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        // This state never reports a press, while release and hold are taken from the actor.
        return false;
    }

    @Override
    public final boolean isReleased() {
        return host.isReleased();
    }

    @Override
    public final boolean isHeld() {
        return host.isHeld();
    }

    @Override
    public final void onEnter() {
        boolean inner;
        GameWorld world = host.scene;
        Vec3 position = ((GameEntity) host).position;
        // snapToTile stores its result in the static GameWorld.tileX and tileY, so they are read
        // at once, before the snaps further down overwrite them.
        GameWorld.snapToTile(position.x, position.y);
        int x = GameWorld.tileX;
        int y = GameWorld.tileY;
        // These two values bound the column and row loops below.
        int _width = host.computeMask(1);
        int _height = host.computeMask(2);
        TileMap _board = world.tileMap;
        int i = 0;
        BoardTile rootBL = _board.getTile(x, y);
        BoardTile backBL = rootBL;
        // Walk the footprint row by row; tiles away from the border get the 0x200 flag.
        while (i < _height) {
            // This row-level value only affects column 0, because inner is cleared after every
            // column.
            if (_height <= 2 || i <= 1 || i >= _height - 1) {
                inner = false;
            } else {
                inner = true;
            }
            int j = 0;
            BoardTile currentL = backBL;
            while (j < _width) {
                // For a 5x5 footprint, the processed tiles are at rows 0, 2 and 4, columns 1 and
                // 3. Only row 2, column 3 passes this test, since row 4 fails i < 4.
                if (_width > 2 && j > 1 && j < _width - 1 && _height > 2 && i > 1 && i < _height - 1) {
                    inner = true;
                }
                // Only odd columns of even rows are processed. A 4x4 footprint handles row 0
                // columns 1 and 3, and row 2 columns 1 and 3. A completed actor (isRepeatable)
                // resets the tiles; any other occupies them, as its attachTo captures them.
                if (j % 2 == 1 && i % 2 == 0) {
                    if (host.isRepeatable()) {
                        BoardTile[] toMark2 = _board.getTileGroup(currentL);
                        for (int k = 0; k < toMark2.length; k++) {
                            toMark2[k].resetFlags();
                        }
                        _board.renderer.placeGem(world, currentL, false);
                    } else {
                        BoardTile[] toMark3 = _board.getTileGroup(currentL);
                        for (int k2 = 0; k2 < toMark3.length; k2++) {
                            toMark3[k2].setCaptured();
                            if (inner) {
                                toMark3[k2].setFlag(512, true);
                            }
                        }
                        _board.renderer.placeGem(world, currentL, false);
                    }
                    // world.tileMap is the same map as _board, so the gem is placed a second time
                    // after attachTo.
                    host.attachTo(currentL);
                    world.tileMap.renderer.placeGem(world, currentL, false);
                }
                // Every footprint tile, processed or not, gets flag 2 before its shape is
                // recalculated, and loses flag 1 afterwards.
                currentL.setFlag(2, true);
                currentL.recalcShape(_board, false);
                currentL.setFlag(1, false);
                // Direction 3 steps to the next column; backBL keeps the row start so direction 0
                // can step to the next row.
                currentL = _board.getNeighbour(currentL, 3);
                j++;
                inner = false;
            }
            backBL = _board.getNeighbour(backBL, 0);
            i++;
        }
        // Anchors 9 and 10 of the model mark special tiles.
        Vector3 actorPos = host.mainLayer.node.getBoneOffset(9);
        GameWorld.snapToTile(actorPos.values[0], actorPos.values[1]);
        _board.getTile(GameWorld.tileX, GameWorld.tileY).markSpecial();
        Vector3 actorPos2 = host.mainLayer.node.getBoneOffset(10);
        GameWorld.snapToTile(actorPos2.values[0], actorPos2.values[1]);
        _board.getTile(GameWorld.tileX, GameWorld.tileY).markSpecial();
        // This runs only after all footprint tiles have been flagged and both special tiles
        // marked.
        host.setLocked(!host.isPathOpen(false));
        BoardActor aActor = host;
        BoardTile[] front = aActor.getPathTiles();
        TileMap board = aActor.scene.tileMap;
        // Connect the tiles adjacent to both ends of the front row in all four directions.
        for (int direction = 0; direction < 4; direction++) {
            // front must hold at least one tile. Directions 0 to 3 visit the neighbours of its
            // first and last tiles.
            BoardTile frontBL = board.getTileAround(front[0], direction);
            BoardTile frontBR = board.getTileAround(front[front.length - 1], direction);
            // Neighbours without a link are left untouched.
            if (frontBL.link != null) {
                frontBL.recalcShape(board, true);
                frontBL.link.attachTo(world);
            }
            if (frontBR.link != null) {
                frontBR.recalcShape(board, true);
                frontBR.link.attachTo(world);
            }
        }
    }

    @Override
    public final void onExit() {
    }
}
