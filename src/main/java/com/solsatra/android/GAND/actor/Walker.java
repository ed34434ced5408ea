/*
 * Drives a sprite-based walker on the city tile map. Its position lives entirely in its
 * ScaledSprite, so spawn must create the sprite before the position getters, select or visibility
 * checks run. Animation frames follow direction + row * rowStride, and two state objects built
 * once in the constructor are reused: updateState switches to the IdleTimer after an optional
 * random frame shift, and syncFrame resets the frame and switches to the TileMover.
 * findNearestTile picks a next tile from TrafficManager's cached neighbor lists when present, and
 * otherwise scans outward and caches what it finds.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.scene.IdleTimer;
import com.solsatra.android.GAND.scene.TileMover;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class Walker extends GameEntity {
    public static int directionCount = 4;
    /**
     * Frames per sprite-sheet row; frame = direction + row * rowStride.
     */
    public static int rowStride = 16;
    public ScaledSprite sprite;
    public boolean placed = false;
    /**
     * Scratch list reused by every findNearestTile call and cleared at its start.
     */
    private ArrayList<BoardTile> candidateTiles = new ArrayList<>();
    private TileMap tileMap;
    public BoardTile currentTile;
    public Team team;
    public Unit owner;
    public int row = -1;
    public int direction = 0;
    public int frame = 0;
    public int speed = 1;
    public boolean dead;
    public boolean blocked;
    public boolean busy;
    public int prevFrame = 0;
    private IdleTimer moveState;
    private TileMover idleState;

    public Walker() {
        // The tile map is taken from the city that is current at construction and kept in this
        // walker's field.
        this.tileMap = CityManager.getInstance().currentCity.tileMap;
        setPositionXY((float) this.tileMap.getTile(0, 0).coords[2], (float) this.tileMap.getTile(0, 0).coords[3]);
        this.radius = 50;
        this.moveState = new IdleTimer(this);
        this.idleState = new TileMover(this);
    }

    public final void spawn(float fXPos, float fYPos, int iDirection) {
        this.placed = true;
        this.sprite = new ScaledSprite();
        this.sprite.setSpriteSheet(SpriteLoader.getSprite(6));
        // Slot 6's shared sprite stops culling after this walker takes it as its sheet. Segment
        // draws from the same slot.
        SpriteLoader.getSprite(6).setCullable(false);
        // Starts on frame iDirection itself, without the row offset that setDirection and
        // syncFrame add.
        this.sprite.play(iDirection, -1);
        setPositionXY(fXPos, fYPos);
        this.sprite.setScale(GameConfig.rotateFactor);
        updateState();
    }

    public final void setDirection(int iDirection) {
        // For example, row 2 and direction 3 give frame 3 + 2 * 16 = 35.
        this.frame = iDirection + (this.row * rowStride);
        this.sprite.play(this.frame, -1);
        this.direction = iDirection;
    }

    @Override
    public final void setPositionXY(float fXPos, float fYPos) {
        if (this.sprite != null) {
            this.sprite.setPosition((int) fXPos, (int) fYPos);
        }
    }

    /**
     * True when the next two tiles from tile in that direction are both enabled and not captured.
     */
    public static boolean isOpenRun(BoardTile tile, int nDirectionIndex) {
        TileMap tmMap = CityManager.getInstance().currentCity.tileMap;
        BoardTile tl = tmMap.getDirectionalTile(tile, nDirectionIndex);
        BoardTile tileInDir2 = tmMap.getDirectionalTile(tile, nDirectionIndex);
        BoardTile tileInDir3 = tmMap.getDirectionalTile(tileInDir2, nDirectionIndex);
        if (tl.isEnabledNotCaptured() && tileInDir2.isEnabledNotCaptured() && tileInDir3.isEnabledNotCaptured()) {
            return true;
        }
        return false;
    }

    public final BoardTile findNearestTile(BoardTile tileRenamed, int nRenamed) {
        this.candidateTiles.clear();
        // A cached neighbor list from TrafficManager is used as is; the scan below runs only when
        // it yields nothing.
        if (TrafficManager.getInstance().neighborMap.containsKey(new Point2(tileRenamed.coords[0], tileRenamed.coords[3]))) {
            if (TrafficManager.getInstance().getNeighbors(tileRenamed).size() >= 0) {
                this.candidateTiles.addAll(TrafficManager.getInstance().getNeighbors(tileRenamed));
            }
        }
        if (this.candidateTiles.size() == 0) {
            TileMap tmMap = CityManager.getInstance().currentCity.tileMap;
            // Scans each side except the one opposite nRenamed, beginning two tiles out and
            // walking while tiles are enabled and not captured; a walk also stops when either of
            // the next two tiles is missing.
            for (int nIndex1 = 0; nIndex1 < 4; nIndex1++) {
                if (GameConfig.sideIndices[nIndex1] != TileMap.opposite(nRenamed)) {
                    BoardTile tl2 = tmMap.getDirectionalTile(tmMap.getDirectionalTile(tileRenamed, GameConfig.sideIndices[nIndex1]), GameConfig.sideIndices[nIndex1]);
                    while (tl2 != null && tl2.isEnabledNotCaptured()) {
                        BoardTile tileInDir = tmMap.getDirectionalTile(tl2, GameConfig.sideIndices[nIndex1]);
                        if (tileInDir == null) {
                            break;
                        }
                        BoardTile tileAfter = tmMap.getDirectionalTile(tileInDir, GameConfig.sideIndices[nIndex1]);
                        if (tileAfter == null) {
                            break;
                        }
                        BoardTile origin = tileRenamed == null ? tl2 : tileRenamed;
                        // For example, an origin at (100, 100) and tl2 at (60, 140) give dx 40 and
                        // dy -40, so quadrant 3.
                        boolean dxNonNegative = origin.coords[2] - tl2.coords[2] >= 0;
                        boolean dyNonNegative = origin.coords[3] - tl2.coords[3] >= 0;
                        // Quadrant of the origin tile relative to the current tile
                        int quadrant;
                        if (dxNonNegative) {
                            quadrant = dyNonNegative ? 0 : 3;
                        } else {
                            quadrant = dyNonNegative ? 1 : 2;
                        }
                        boolean blnFlag = false;
                        // The tile counts as a branch point only if some side other than quadrant
                        // and its opposite has an open run; if none does, the walk moves one tile
                        // on.
                        for (int nNeighborIdx = 0; nNeighborIdx < 4; nNeighborIdx++) {
                            if (GameConfig.sideIndices[nNeighborIdx] != TileMap.opposite(quadrant) && GameConfig.sideIndices[nNeighborIdx] != quadrant && isOpenRun(tl2, GameConfig.sideIndices[nNeighborIdx])) {
                                blnFlag = true;
                                break;
                            }
                        }
                        if (!blnFlag) {
                            tl2 = tmMap.getDirectionalTile(tl2, GameConfig.sideIndices[nIndex1]);
                            continue;
                        }
                        // With the two tiles ahead still open, tl2 is taken when the next tile is
                        // open, and the walk ends either way.
                        if (tileAfter.isEnabledNotCaptured()) {
                            if (tileInDir.isEnabledNotCaptured()) {
                                this.candidateTiles.add(tl2);
                            }
                            break;
                        }
                        int nG = GameConfig.sideIndices[nIndex1];
                        int nCnt = 0;
                        // Counts open neighbors to either side of the walk direction; two of them
                        // mean a crossing, so tl2 is taken, otherwise the next tile is taken if
                        // open.
                        for (int nIndex3 = 0; nIndex3 < 4; nIndex3++) {
                            if (GameConfig.sideIndices[nIndex3] != TileMap.opposite(nG) && GameConfig.sideIndices[nIndex3] != nG) {
                                BoardTile sideTile = tmMap.getDirectionalTile(tl2, GameConfig.sideIndices[nIndex3]);
                                tmMap.getDirectionalTile(tmMap.getDirectionalTile(sideTile, GameConfig.sideIndices[nIndex3]), GameConfig.sideIndices[nIndex3]);
                                if (sideTile.isEnabledNotCaptured()) {
                                    nCnt++;
                                }
                            }
                        }
                        if (nCnt > 1) {
                            this.candidateTiles.add(tl2);
                            break;
                        }
                        if (tileInDir.isEnabledNotCaptured()) {
                            this.candidateTiles.add(tileInDir);
                        }
                        break;
                    }
                }
            }
            // Results are cached under the start tile for later calls.
            if (this.candidateTiles.size() > 0) {
                TrafficManager.getInstance().neighborMap.put(tileRenamed, new ArrayList<>(this.candidateTiles));
            }
        }
        // Returns null with no candidate, the only one when there is one, else a random pick.
        if (this.candidateTiles.size() == 0) {
            return null;
        } else if (this.candidateTiles.size() == 1) {
            return this.candidateTiles.get(0);
        } else {
            return this.candidateTiles.get(GeomUtil.randomInt(0, this.candidateTiles.size() - 1));
        }

    }

    public final void updateState() {
        IdleTimer idleMove = this.moveState;
        idleMove.actor = this;
        // Skipped once spawn has set placed, or while busy. Case 0 adds 4 to the frame, case 1
        // adds 12 when TrafficManager.routeReady holds, case 2 adds 8 when routeBlocked holds, and
        // the failed checks fall back to adding 4.
        if (!idleMove.actor.placed && !idleMove.actor.busy) {
            switch (MathUtil.randomIntInRange(0, 3)) {
                case 0:
                    idleMove.actor.advanceFrame();
                    break;
                case 1:
                    if (TrafficManager.getInstance().routeReady) {
                        idleMove.actor.frame += 12;
                        if (idleMove.actor.sprite != null) {
                            idleMove.actor.sprite.play(idleMove.actor.frame, -1);
                        }
                    } else {
                        idleMove.actor.advanceFrame();
                    }
                    break;
                case 2:
                    if (TrafficManager.getInstance().routeBlocked) {
                        idleMove.actor.frame += 8;
                        if (idleMove.actor.sprite != null) {
                            idleMove.actor.sprite.play(idleMove.actor.frame, -1);
                        }
                    } else {
                        idleMove.actor.advanceFrame();
                    }
                    break;
                default:
                    break;
            }
        }
        // The switch to the IdleTimer happens whether or not the frame changed.
        changeState(this.moveState);
    }

    public final void syncFrame() {
        TileMover tileMoveState = this.idleState;
        tileMoveState.actor = this;
        Walker walker = tileMoveState.actor;
        // Discards any shift made by updateState or advanceFrame and recomputes the frame from
        // direction and row.
        walker.frame = walker.direction + (walker.row * rowStride);
        if (walker.sprite != null) {
            walker.sprite.play(walker.frame, -1);
        }
        changeState(this.idleState);
    }

    public final void advanceFrame() {
        this.frame += 4;
        if (this.sprite != null) {
            this.sprite.play(this.frame, -1);
        }
    }

    @Override
    public final void select(int deltaTime) {
        // Nothing updates while the camera drags with water reflections on, or while the overlay
        // is enabled. The state object updates even when the sprite is hidden; only the sprite
        // animation waits for visibility.
        if ((!DeviceProfile.waterReflectionEnabled || !CameraController.getDragging())
                && !RenderLayers.isOverlayEnabled()) {
            updateVisibility();
            if (this.visible) {
                this.sprite.update(deltaTime);
            }
            if (getCurrentState() != null) {
                getCurrentState().update(deltaTime);
            }
        }
    }

    /**
     * Reads the sprite, so calling this before spawn throws.
     */
    @Override
    public final float getX() {
        return (float) this.sprite.x;
    }

    @Override
    public final float getY() {
        return (float) this.sprite.y;
    }

    @Override
    public final float getZ() {
        return (float) this.sprite.z;
    }

    @Override
    public final void setPosition(float fXPos, float fYPos, float fZPos) {
        if (this.sprite != null) {
            this.sprite.x = (int) fXPos;
            this.sprite.y = (int) fYPos;
            this.sprite.z = (int) fZPos;
        }
    }

    public final void moveOffTile(BoardTile tile) {
        // ceilingIndex ends as the last of the four sides whose neighbor is not enabled or is
        // captured, or 0 when all are open; the walker then moves 32 units on both axes. For
        // example, a tile at (200, 300) with index 2 puts it at (168, 268).
        int ceilingIndex = 0;
        TileMap nextMap = CityManager.getInstance().currentCity.tileMap;
        for (int nIndex = 0; nIndex < 4; nIndex++) {
            if (!nextMap.getDirectionalTile(tile, GameConfig.sideIndices[nIndex]).isEnabledNotCaptured()) {
                ceilingIndex = nIndex;
            }
        }
        int xPos = tile.coords[2];
        int yPos = tile.coords[3];
        switch (ceilingIndex) {
            case 0:
                yPos += 32;
                xPos += 32;
                break;
            case 1:
                yPos += 32;
                xPos -= 32;
                break;
            case 2:
                yPos -= 32;
                xPos -= 32;
                break;
            case 3:
                yPos -= 32;
                xPos += 32;
                break;
        }
        setPositionXY(xPos, yPos);
    }

    @Override
    public final void updateVisibility() {
        float fX = this.getX();
        float fY = this.getY();
        float fZ = this.getZ();
        boolean blnCond = CityManager.getInstance().cityView.isInView(fX, fY, fZ);
        // setActive is called only when visibility actually changes.
        if (blnCond != this.visible) {
            setActive(blnCond);
        }
    }

}
