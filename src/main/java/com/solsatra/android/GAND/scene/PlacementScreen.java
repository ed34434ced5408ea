/*
 * Handles touches on the current city's tile board during placement; mode picks the action. Mode 0
 * runs placeAdjacent over every dispatched touch point, and mode 1 runs tryPlaceOne on the tile
 * under the pointer. onEnter binds the city, sets BoardController.boardMode to 1, clears the
 * terrain's toRemove list and adjusts the camera; onExit resets the terrain. Pressing a tile
 * already queued in toRemove makes it selectedItem, and releasing on that same tile outside
 * tutorial mode takes it off the board again.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class PlacementScreen extends BaseScene {
    /**
     * Picks the touch action: 0 runs placeAdjacent, 1 runs tryPlaceOne, and any other value does
     * nothing.
     */
    public int mode;
    /**
     * The tile pressed while it was already in toRemove under boardMode 1. It is dropped when a
     * drag leaves that tile and cleared after a matching release.
     */
    private BoardTile selectedItem;
    private ArrayList<Point2> touchedTiles;
    private GameWorld city;
    /**
     * Counts successful placeAdjacent placements. In tutorial mode, every placement from the third
     * on reverts the placement screen and clears the path.
     */
    private int placedCount = 0;
    /**
     * Scratch list of candidate tiles, filled and cleared again for each touched point.
     */
    private ArrayList<BoardTile> pathTiles = new ArrayList<BoardTile>();

    /**
     * Acts on the active open tile under the pointer. A tile with flag 1 is queued in toRemove,
     * gem sprites are redrawn and sound 86 plays. Any other tile gets floating text at the active
     * pointer. Both cases return false; true means nothing was done.
     */
    private boolean tryPlaceOne() {
        BoardTile e = this.selectedBuilding();

        if (e != null && e.isActive()) {
            BoardController tb = this.city.getTerrain();

            // In boardMode 2, a tile already queued in toRemove is left alone and the method
            // returns true.
            if (BoardController.boardMode != 2 || !tb.toRemove.contains(e)) {
                if (e.hasFlag(1)) {
                    tb.dirty = true;
                    tb.toRemove.add(e);
                    tb.drawGemSprites();
                    CityManager.getInstance();
                    CameraController.setLocked(true);
                    // The position argument is half the screen width, for example 720 >> 1 = 360.
                    SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                    BoardPlacementScreen.getInstance().updateActionButtons();
                    return false;
                }

                EmitterConfig cfg = new EmitterConfig(TextManager.getText(16617),
                    PointerInput.getPointerX(PointerInput.activePointer),
                    PointerInput.getPointerY(PointerInput.activePointer),
                    false,
                    FontManager.getPrimaryFontSprite());

                ScreenManager.getInstance().addEffect(cfg);
                return false;
            }
        }

        return true;
    }

    /**
     * Maps the entity under the screen to its open tile through the tile map. The result may be
     * null, which tryPlaceOne checks.
     */
    private BoardTile selectedBuilding() {
        TileMap tileMap = this.city.tileMap;

        return tileMap.findOpenTile(GameWorld.findEntityAtScreen());
    }

    /**
     * For each touch point, looks up the tile there. An enabled tile only locks the camera. For a
     * disabled tile, a neighbour is chosen, and that neighbour and its four sides are tried in
     * order; the first that canPlace accepts counts as placed and stops processing of further
     * points. play is true only from onTouchDown, so failure feedback appears on press and not
     * while dragging.
     */
    private void placeAdjacent(boolean play) {
        this.touchedTiles = InputManager.getDispatchEvents();
        TileMap world = CityManager.getInstance().currentCity.tileMap;
        int count = touchedTiles.size();
        boolean placed;

        for (int j = 0; j < count; ++j) {
            placed = false;
            BoardTile coords = GameWorld.findTileAt(this.touchedTiles.get(j).x, this.touchedTiles.get(j).y);

            if (coords != null) {
                if (!coords.isEnabled()) {
                    BoardTile neigh = null;

                    // Find the tile on the far side of the first usable neighbour
                    for (int dir = 0; dir < 4; ++dir) {
                        BoardTile side = world.getTileAround(coords, GameConfig.sideIndices[dir]);

                        // A missing side ends the search early and leaves neigh null.
                        if (side == null) {
                            break;
                        }

                        // A side qualifies if it is enabled itself or its open tile has flag 16.
                        // neigh then becomes the tile beside that open tile in the opposite
                        // direction.
                        if (side.isEnabled() || world.findOpenTile(side).hasFlag(16)) {
                            neigh = world.getTileAround(world.findOpenTile(side),
                                TileMap.opposite(GameConfig.sideIndices[dir]));
                            break;
                        }
                    }

                    // neigh itself is tried first, then its four sides in sideIndices order.
                    pathTiles.add(neigh);
                    for (int dir = 0; dir < 4; ++dir) {
                        pathTiles.add(world.getTileAround(neigh, GameConfig.sideIndices[dir]));
                    }

                    BoardController renderer = this.city.getTerrain();

                    for (int idx = 0; idx < this.pathTiles.size(); ++idx) {
                        neigh = this.pathTiles.get(idx);

                        if (world.canPlace(neigh)) {
                            GameWorld self = CityManager.getInstance().homeCity;

                            // Only tiles with flag 1 are queued and placed as gems, with sound 77
                            // given the projected x of coords 2, 3 and 5. Any tile canPlace
                            // accepts still counts as placed.
                            if (neigh.hasFlag(1)) {
                                renderer.toRemove.add(neigh);
                                renderer.placeGem(self, neigh, true);
                                renderer.drawGemSprites();
                                CityManager.getInstance();
                                CameraController.setLocked(true);
                                float[] pos = CityManager.getInstance().cityView.project(
                                    neigh.coords[2], neigh.coords[3], neigh.coords[5]);

                                SoundManager.playSound(77, (int) pos[0]);
                            }

                            BoardPlacementScreen.getInstance().updateActionButtons();
                            ++this.placedCount;
                            if (QuestManager.getTutorialMode() && this.placedCount >= 3) {
                                BoardPlacementScreen.getInstance().revertToPreviousState(false);
                                CityManager.getInstance().currentCity.clearPath();
                            }

                            placed = true;
                            break;
                        }
                    }

                    // Failure feedback, sound 94 and text 57 at the tile, appears only on press
                    // and only for tiles with no state flags.
                    if (play && !placed && coords.hasNoStateFlags()) {
                        SoundManager.playSound(94, GLLib.getScreenWidth() >> 1);
                        EmitterConfig cfg = new EmitterConfig(TextManager.getText(57),
                            coords.coords[2], coords.coords[3], true, FontManager.getPrimaryFontSprite());

                        ScreenManager.getInstance().addEffect(cfg);
                    }

                    // Cleared before the next touch point so candidates do not pile up across
                    // points.
                    this.pathTiles.clear();
                    if (placed) {
                        break;
                    }
                } else {
                    // An enabled tile needs no placement; only the camera is locked.
                    CityManager.getInstance();
                    CameraController.setLocked(true);
                }
            }
        }
    }

    @Override
    public final boolean onTouchDown(float px, float py) {
        // The action runs only when pointer 1 is neither pressed nor dragged, or when the aux
        // pointer is active.
        if (!PointerInput.isPointerPressed(1) && !PointerInput.isPointerDragged(1)
            || PointerInput.isAuxPointerActive()) {
            TileMap tiles = this.city.tileMap;
            BoardTile shape = this.selectedBuilding();
            BoardController terrain = tiles.renderer;

            // Remembers a press on a tile that is already queued, so onTouchUp can undo it.
            if (BoardController.boardMode == 1 && terrain.toRemove.contains(shape)) {
                this.selectedItem = shape;
            }

            switch (this.mode) {
                case 0:
                    this.placeAdjacent(true);
                    break;
                case 1:
                    this.tryPlaceOne();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public final boolean onTouchMove(float px, float dt) {
        // Moves use the same pointer test as onTouchDown and also require the active pointer to be
        // dragging.
        if ((PointerInput.isPointerPressed(1) || PointerInput.isPointerDragged(1))
                && !PointerInput.isAuxPointerActive()
                || !PointerInput.isPointerDragged(PointerInput.activePointer)
        ) {
            return false;
        }


        // Dragging off the pressed tile drops selectedItem, so the release will not remove it.
        if (this.selectedBuilding() != this.selectedItem) {
            this.selectedItem = null;
        }

        switch(this.mode) {
            case 0:
                this.placeAdjacent(false);
                break;
            case 1:
                this.tryPlaceOne();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public final boolean onTouchUp(float step, float dt) {
        // When no tile is under the pointer and none was pressed, both values are null and this
        // test passes. The c != null check below then keeps such a release harmless.
        if (this.selectedBuilding() == this.selectedItem && !QuestManager.getTutorialMode()) {
            BoardController renderer = this.city.tileMap.renderer;
            BoardTile c = this.selectedItem;

            if (BoardController.boardMode == 1 && c != null) {
                // Undo order: leave toRemove and activeGems, recalculate the shape, redraw,
                // detach, remove the tile group from the renderer, then remove from its level.
                // Tiles without flag 2 also leave movableGems, and typeAGems if they are
                // matchable.
                renderer.toRemove.remove(c);
                renderer.activeGems.remove(c);
                c.recalcShape(renderer.world.tileMap, true);
                renderer.dirty = true;
                renderer.drawGemSprites();
                renderer.detachGem(c);
                TileMap widgets = renderer.world.tileMap;

                renderer.renderer.removeTiles(widgets.getTileGroup(c));
                c.level.removeFrom(renderer.world.tileMap, c);
                if (!c.hasFlag(2)) {
                    renderer.movableGems.remove(c);
                    if (c.isMatchable()) {
                        renderer.typeAGems.remove(c);
                    }
                }
            }

            this.selectedItem = null;
        }

        return false;
    }

    @Override
    public final void onEnter() {
        this.city = CityManager.getInstance().currentCity;
        BoardController terrain = this.city.getTerrain();

        // The mode is set and the queue emptied before updateEffects, so each placement session
        // starts with nothing queued.
        BoardController.boardMode = 1;
        terrain.toRemove.clear();
        terrain.updateEffects();
        if (GameConfig.specularEnabled) {
            GameWorld gw = this.city;
            CameraController ctrl = CityManager.getInstance().cityView;

            // Zooms only when the scale is at most defaultScale, saving the old scale in
            // scoreBase. For example, with defaultScale 1.5 the tween target is 1.6.
            if (!QuestManager.getTutorialMode() && !(ctrl.getScale() > DeviceProfile.defaultScale)) {
                gw.scoreBase = ctrl.getScale();
                ctrl.tweenScale(gw.scoreBase, DeviceProfile.defaultScale + 0.1F, 500, 2);
            }
        } else {
            // Without specular the city adjusts the camera itself, and the scale is not saved.
            this.city.adjustCameraForPlacement();
        }

        super.onEnter();
    }

    @Override
    public final void onExit() {
        // Resets the terrain before the base exit runs.
        this.city.getTerrain().reset();
        super.onExit();
    }
}
