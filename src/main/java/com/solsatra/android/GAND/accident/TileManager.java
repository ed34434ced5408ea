/*
 * Builds the board's tile groups (Category objects) from packed index data, records each group's
 * screen extent and depth, and each frame decides which groups are visible and queues their
 * drawables. loadTileMap must run before any other method: it fills the shared static lists and
 * the per-layer corner array that the rest read. updateVisibility sets the visible flags that
 * isCellVisible and drawTiles then read. The remaining methods sweep the loaded groups to
 * snapshot, restore, reset or flag per-group state. In editor mode the group lists are cached
 * across loads until markDirty is called.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ClippedRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.pack.PackFacade;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class TileManager {
    /**
     * Holds only the groups actually created, with no null slots; loadTileMap sorts it with
     * TileOrder, and drawTiles walks it in that order.
     */
    private static ArrayList<Category> allTiles;
    private static boolean cacheDirty;
    /**
     * Editor-mode lists, created once and reused by every editor load until markDirty forces them
     * to be cleared.
     */
    private static ArrayList<Category> cachedAllTiles;
    private static ArrayList<Category> cachedTiles;
    /**
     * One row per entry of TileMap.getTileIndices(), in the same order, each holding the world
     * positions of the four screen corners at that layer's depth offset.
     */
    private static Point2[][] gridPoints;
    /**
     * One slot per group index from the index data (45 slots), null where no cell uses that index.
     */
    private static ArrayList<Category> tiles;

    static {
        new ArrayList<>(45);
        // These start empty, so the first editor load always builds them.
        cachedTiles = new ArrayList<>(45);
        cachedAllTiles = new ArrayList<>(45);
    }

    /**
     * Returns true without checking any group when dynamic lights are off or the cell has no
     * group; otherwise it returns the flag last written by updateVisibility.
     */
    public static boolean isCellVisible(BoardTile cell) {
        boolean visible = true;
        if (!DeviceProfile.dynamicLightsEnabled) {
            return true;
        }
        if (cell == null || cell.level == null) {
            return true;
        }
        Category cat = cell.level;
        if (!cat.visible) {
            visible = false;
        }
        return visible;
    }

    public static void loadTileMap(GameWorld scene, boolean templates, boolean isEditor) {
        if (isEditor) {
            // Clearing here makes the isEmpty check below fail, so a fresh build runs into the
            // same list objects.
            if (cacheDirty) {
                cachedTiles.clear();
                cachedAllTiles.clear();
                cacheDirty = false;
            }
            tiles = cachedTiles;
            allTiles = cachedAllTiles;
            // A filled cache means the groups were already built, so the early return also keeps
            // the gridPoints and sort order from that earlier load.
            if (!tiles.isEmpty()) {
                return;
            }
        } else {
            tiles = new ArrayList<>(45);
            allTiles = new ArrayList<>(45);
        }
        // Pre-filling with nulls lets tiles.set(index) work in any order; index values in the data
        // must lie between 0 and 44, or be -1.
        for (int i = 0; i < 45; i++) {
            tiles.add(null);
        }
        // The pack is opened and closed under the same condition, so with networking on the data
        // must already be reachable through PackFacade.manager.
        if (!GameConfig.networkEnabled) {
            PackFacade.openPack("/TILEMAPS");
        }
        // Template loads read entries 26 and 24, normal loads entries 0 and 1; the first supplies
        // the grid size, the second the per-cell group indexes.
        int selection = templates ? 26 : 0;
        byte[] tilemaps = PackFacade.manager.loadData(selection);
        short xsize = GLLib.readShort(tilemaps, 0);
        short ysize = GLLib.readShort(tilemaps, 2);
        // Byte offset into the index data, advanced by 2 for every cell, so cell (w, h) is read at
        // 2*(h*xsize + w); with xsize 10, cell (3, 2) is at offset 46.
        int p = 0;
        int tilemap_indexes = templates ? 24 : 1;
        byte[] tilemap_index = PackFacade.manager.loadData(tilemap_indexes);
        for (int h = 0; h < ysize; h++) {
            for (int w = 0; w < xsize; w++) {
                short index = GLLib.readShort(tilemap_index, p);
                // An index of -1 marks a cell that belongs to no group.
                if (index != -1) {
                    Category tile = tiles.get(index);
                    if (tile == null) {
                        tile = new Category(scene, index);
                        tiles.set(index, tile);
                        allTiles.add(tile);
                    }
                    BoardTile cell = scene.tileMap.getTile(w, h);
                    // The contains check keeps a cell from being added twice, so its screen and
                    // bounds are counted once.
                    if (!tile.cells.contains(cell)) {
                        tile.cells.add(cell);
                        cell.level = tile;
                        BoardScreen e = cell.owner;
                        if (e != null && !tile.screens.contains(e)) {
                            tile.screens.add(e);
                        }
                        // grow the tile's extreme points by half a cell around the cell centre
                        short screenCenterX = cell.coords[2];
                        int screenCenterY = cell.coords[3];
                        // 64 is the half-cell step: a cell centred at x 500 can move the left
                        // point out to 436 and the right point to 564.
                        int x = screenCenterX - 64;
                        if (x < tile.leftPoint.x) {
                            tile.leftPoint.set(x, screenCenterY);
                        }
                        int x2 = screenCenterX + 64;
                        if (x2 > tile.rightPoint.x) {
                            tile.rightPoint.set(x2, screenCenterY);
                        }
                        int y = screenCenterY - 64;
                        if (y < tile.topPoint.y) {
                            tile.topPoint.set(screenCenterX, y);
                        }
                        int y2 = screenCenterY + 64;
                        if (y2 > tile.bottomPoint.y) {
                            tile.bottomPoint.set(screenCenterX, y2);
                        }
                        // A depth of -1 means not yet set, so the group takes the depth of its
                        // first cell.
                        if (tile.depth == -1.0f) {
                            tile.depth = cell.coords[5];
                        }
                    }
                    cell.level = tile;
                }
                p += 2;
            }
        }
        if (!GameConfig.networkEnabled) {
            PackFacade.manager.close();
        }
        int n = 0;
        while (n < tiles.size()) {
            Category tile2 = tiles.get(n);
            if (tile2 != null) {
                tile2.linkNeighbours(scene);
                // The two triangles share the left and right points, so together they cover the
                // diamond whose corners are the four extreme points.
                tile2.upperArea.setTriangle(tile2.leftPoint.x, tile2.leftPoint.y, tile2.topPoint.x, tile2.topPoint.y, tile2.rightPoint.x, tile2.rightPoint.y);
                tile2.lowerArea.setTriangle(tile2.leftPoint.x, tile2.leftPoint.y, tile2.bottomPoint.x, tile2.bottomPoint.y, tile2.rightPoint.x, tile2.rightPoint.y);
            }
            n++;
        }
        for (int n2 = 0; n2 < tiles.size(); n2++) {
            Category tile3 = tiles.get(n2);
            if (tile3 != null) {
                tile3.linkNeighbours(scene);
            }
        }
        // one set of four screen corners per depth layer
        gridPoints = (Point2[][]) Array.newInstance(Point2.class, new int[]{TileMap.getTileIndices().size(), 4});
        for (int i = 0; i < gridPoints.length; i++) {
            for (int j = 0; j < gridPoints[i].length; j++) {
                gridPoints[i][j] = new Point2();
            }
        }
        ArrayList<Category> temp = allTiles;
        try {
            // If sorting throws, the trace is printed and allTiles keeps whatever order it has.
            Collections.sort(temp, new TileOrder());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static void updateVisibility() {
        // With bloom off the whole method does nothing, so visible flags keep their previous
        // values.
        if (DeviceProfile.bloomEnabled) {
            ArrayList<Integer> sortedIndices = TileMap.getTileIndices();
            for (int i = 0; i < sortedIndices.size(); i++) {
                // The depth offset is set before converting screen corners, so each row holds
                // corners for that layer; it is reset to 0 afterwards.
                BatchRenderer.setDepthOffset(sortedIndices.get(i).intValue());
                Point2[] points = gridPoints[i];
                CameraController camera = CityManager.getInstance().cityView;
                float[] p = camera.screenToWorld(0.0F, 0.0F);
                // Slot 0 is the top-left screen corner, slot 1 top-right, slot 3 bottom-right and
                // slot 2 bottom-left.
                points[0].set((int) p[0], (int) p[1]);
                float[] p2 = camera.screenToWorld(GLLib.getScreenWidth(), 0.0F);
                points[1].set((int) p2[0], (int) p2[1]);
                float[] p4 = camera.screenToWorld(GLLib.getScreenWidth(), GLLib.getScreenHeight());
                points[3].set((int) p4[0], (int) p4[1]);
                float[] p3 = camera.screenToWorld(0.0F, GLLib.getScreenHeight());
                points[2].set((int) p3[0], (int) p3[1]);
            }
            BatchRenderer.setDepthOffset(0.0F);
            ArrayList<GameEntity> structures = CityManager.getInstance().currentCity.cities;
            int size = structures.size();
            // Every structure is switched off first; only the screens of groups found visible
            // below are switched back on.
            for (int i = 0; i < size; i++) {
                structures.get(i).setActive(false);
            }
            for (int i = 0; i < tiles.size(); i++) {
                int size2 = sortedIndices.size();
                for (int k = 0; k < size2; k++) {
                    boolean cellVisible;
                    Category cat = tiles.get(i);
                    // A group is tested against the layer whose value equals its depth; a group
                    // whose depth matches no layer is skipped and keeps its old flag.
                    if (cat != null && sortedIndices.get(k).intValue() == cat.depth) {
                        Point2 top = gridPoints[k][0];
                        Point2 right = gridPoints[k][1];
                        Point2 bottom = gridPoints[k][2];
                        Point2 left = gridPoints[k][3];
                        CameraController camera2 = CityManager.getInstance().cityView;
                        // the tile is visible if it holds the camera centre or a screen corner, or one of its extreme points is in view
                        if (cat.upperArea.contains((int) camera2.panX, (int) camera2.panY) || cat.lowerArea.contains((int) camera2.panX, (int) camera2.panY) || cat.upperArea.contains(top.x, top.y) || cat.lowerArea.contains(top.x, top.y) || cat.upperArea.contains(right.x, right.y) || cat.lowerArea.contains(right.x, right.y) || cat.upperArea.contains(bottom.x, bottom.y) || cat.lowerArea.contains(bottom.x, bottom.y) || cat.upperArea.contains(left.x, left.y) || cat.lowerArea.contains(left.x, left.y)) {
                            cellVisible = true;
                        } else if (camera2.isPointVisible(cat.leftPoint.x, cat.leftPoint.y, cat.depth)) {
                            cellVisible = true;
                        } else if (camera2.isPointVisible(cat.rightPoint.x, cat.rightPoint.y, cat.depth)) {
                            cellVisible = true;
                        } else if (camera2.isPointVisible(cat.bottomPoint.x, cat.bottomPoint.y, cat.depth)) {
                            cellVisible = true;
                        } else {
                            cellVisible = camera2.isPointVisible(cat.topPoint.x, cat.topPoint.y, cat.depth);
                        }
                        cat.visible = cellVisible;
                        if (cat.visible) {
                            int size3 = cat.screens.size();
                            for (int k2 = 0; k2 < size3; k2++) {
                                cat.screens.get(k2).setActive(true);
                            }
                        }
                        cat.update();
                        // Each group matches at most one layer, so the search stops after the
                        // first match.
                        break;
                    }
                }
            }
            // Runs after all flags are set, so neighbourVisible sees this frame's values: it is
            // true if any neighbour is visible, and entities show if their group or any neighbour
            // is visible.
            int size4 = tiles.size();
            for (int i = 0; i < size4; i++) {
                Category tile = tiles.get(i);
                if (tile != null) {
                    int numCell = tile.neighbours.size();
                    int m = 0;
                    while (true) {
                        if (m >= numCell) {
                            tile.neighbourVisible = false;
                            break;
                        } else if (tile.neighbours.get(m).visible) {
                            tile.neighbourVisible = true;
                            break;
                        } else {
                            m++;
                        }
                    }
                    int numBuilding = tile.entities.size();
                    for (int m2 = 0; m2 < numBuilding; m2++) {
                        tile.entities.get(m2).visible = tile.visible || tile.neighbourVisible;
                    }
                }
            }
        }
    }

    /**
     * Offscreen mode queues every group regardless of its visible flag; each queued group is
     * updated first.
     */
    public static void drawTiles() {
        int n = 0;
        while (n < allTiles.size()) {
            Category tile = allTiles.get(n);
            if (tile != null && (tile.visible || RenderLayers.isOffscreenMode())) {
                tile.update();
                // All three renderers are queued only with lens flare on, and renderers[1] only
                // when skin shading is also off.
                if (DeviceProfile.lensFlareEnabled) {
                    if (!DeviceProfile.skinShadingEnabled) {
                        RenderLayers.addDrawable(tile.renderers[1], 78);
                    }
                    RenderLayers.addDrawable(tile.renderers[0], 109);
                    RenderLayers.addDrawable(tile.renderers[2], 3);
                }
                RenderLayers.addDrawable(tile.markerSprite, 2);
                RenderLayers.addDrawable(tile.primaryMesh, 3);
                RenderLayers.addDrawable(tile.secondaryMesh, 3);
                // The highlight sprite is queued only in board mode 1.
                if (BoardController.getBoardMode() == 1) {
                    RenderLayers.addDrawable(tile.highlightSprite, 1);
                }
            }
            n++;
        }
    }

    /**
     * Writes the value to the alpha of every renderer of every loaded group; the primary and
     * secondary meshes are left unchanged.
     */
    public static void setRenderLayer(int alpha) {
        for (int i = 0; i < tiles.size(); i++) {
            Category level = tiles.get(i);
            if (level != null) {
                for (ClippedRenderer mb : level.renderers) {
                    mb.alpha = alpha;
                }
            }
        }
    }

    /**
     * The remove inside the condition does the work: only groups whose snapshot held an entry for
     * this unit are marked save-dirty, with false.
     */
    public static void removeEffect(Unit building) {
        int numTiles = tiles.size();
        for (int i = 0; i < numTiles; i++) {
            Category level = tiles.get(i);
            if (!(level == null || level.savedPositions == null || level.savedPositions.remove(building) == null)) {
                level.markSaveDirty(false);
            }
        }
    }

    /**
     * Releases every renderer and both meshes of each group and resets its buffers.
     */
    public static void resetRenderers() {
        int l = tiles.size();
        for (int i = 0; i < l; i++) {
            Category tile = tiles.get(i);
            if (tile != null) {
                for (ClippedRenderer ri : tile.renderers) {
                    ri.releaseTarget();
                }
                tile.resetBuffers();
                tile.primaryMesh.releaseTarget();
                tile.secondaryMesh.releaseTarget();
            }
        }
    }

    /**
     * With snapshots dropped, removeEffect and removeDestroyed skip these groups until
     * snapshotEffects runs again.
     */
    public static void clearEffectStates() {
        int l = tiles.size();
        for (int i = 0; i < l; i++) {
            Category tile = tiles.get(i);
            if (tile != null) {
                tile.savedPositions = null;
            }
        }
    }

    /**
     * Takes effect only on the next editor-mode load.
     */
    public static void markDirty() {
        cacheDirty = true;
    }

    public static void markAllRefresh() {
        for (int i = 0; i < tiles.size(); i++) {
            Category cat = tiles.get(i);
            if (cat != null) {
                cat.needsRefresh = true;
            }
        }
    }

    public static void updateAll() {
        for (int i = 0; i < tiles.size(); i++) {
            Category cat = tiles.get(i);
            if (cat != null) {
                cat.update();
            }
        }
    }

    /**
     * Returns the shared list itself, null slots included; after an editor load it is the same
     * object as getCachedTiles().
     */
    public static ArrayList<Category> getTiles() {
        return tiles;
    }

    public static ArrayList<Category> getCachedTiles() {
        return cachedTiles;
    }

    /**
     * Attaches every Unit in a flagged group to the current city, then clears the flag, so each
     * flag setting is handled once.
     */
    public static void applyPendingEffects() {
        for (int i = 0; i < tiles.size(); i++) {
            Category level = tiles.get(i);
            if (level != null && level.pendingEffects) {
                for (int j = 0; j < level.entities.size(); j++) {
                    if (level.entities.get(j) instanceof Unit) {
                        ((Unit) level.entities.get(j)).attachTo(CityManager.getInstance().currentCity);
                    }
                }
                level.pendingEffects = false;
            }
        }
    }

    /**
     * Marks each group save-dirty with true, where removeEffect passes false.
     */
    public static void activateAll() {
        int l = tiles.size();
        for (int i = 0; i < l; i++) {
            Category tile = tiles.get(i);
            if (tile != null) {
                tile.markSaveDirty(true);
            }
        }
    }

    /**
     * Each call replaces a group's snapshot with a new map keyed by entity, holding a Vec3 built
     * from that entity's position.
     */
    public static void snapshotEffects() {
        int l = tiles.size();
        for (int i = 0; i < l; i++) {
            Category tile = tiles.get(i);
            if (tile != null) {
                int numEntities = tile.entities.size();
                tile.savedPositions = new HashMap<>();
                for (int j = 0; j < numEntities; j++) {
                    GameEntity entity = tile.entities.get(j);
                    tile.savedPositions.put(entity, new Vec3(entity.position));
                }
            }
        }
    }

    /**
     * Only groups holding a snapshot are checked for dirty entities, but every group's
     * restorePositions runs afterwards.
     */
    public static void removeDestroyed() {
        int l = tiles.size();
        for (int i = 0; i < l; i++) {
            Category tile = tiles.get(i);
            if (!(tile == null || tile.savedPositions == null)) {
                // Walks backwards so that, if removal shrinks this list, the indexes not yet
                // visited stay valid.
                for (int j = tile.entities.size() - 1; j >= 0; j--) {
                    GameEntity entity = tile.entities.get(j);
                    if (entity.isDirty()) {
                        entity.scene.removeEntity(entity);
                        if (entity instanceof Unit) {
                            GLLib.debugLog("Clear grid below Construction:" + entity);
                            ((Unit) entity).detachFrom(entity.scene);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < l; i++) {
            Category tile2 = tiles.get(i);
            if (tile2 != null) {
                tile2.restorePositions();
            }
        }
    }
}
