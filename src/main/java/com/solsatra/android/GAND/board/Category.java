/*
 * Tracks one board zone: the tiles it covers, the zones next to it, the entities placed on it, and
 * its saved record. Mutators such as addTo, removeFrom, addEntity and removeEntity mostly set
 * dirty flags on this zone and its neighbours, and addTo can also redraw straight away. update()
 * later acts on those flags, rebuilding renderer masks, the marker batch, the highlight ring of
 * placeable tiles and the recorded tile mesh. serialize and load share one tag layout, and
 * savedPositions holds entity positions while a scene is paused, until restorePositions puts them
 * back.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.BonusScene;
import com.solsatra.android.GAND.actor.ChargeActor;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.actor.Gauge;
import com.solsatra.android.GAND.actor.Marker;
import com.solsatra.android.GAND.actor.PathMoveScene;
import com.solsatra.android.GAND.actor.SpecialFollower;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.tutorial.TutorialState;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.ClippedRenderer;
import com.solsatra.android.GAND.render.RenderTargetHolder;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Triangle2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Board zone descriptor used by GameWorld. Holds the zone's screen-space bounds,
 * the set of tiles it covers, link state to adjacent zones, and references to any entities
 * currently assigned to the zone.
 */
public final class Category implements Drawable {
    /**
     * Gates draw(); when false the zone fill and its number are skipped.
     */
    public boolean visible;
    public boolean unlocked;
    public boolean neighbourVisible;
    /**
     * Set by addTo, removeFrom and resetBuffers on this zone or a neighbour; rebuildMarkers clears
     * it and redraws the marker batch.
     */
    public boolean maskDirty;
    /**
     * Set whenever tiles or entities change; rebuildHighlights clears it and recomputes the ring
     * of placeable tiles.
     */
    public boolean highlightDirty;
    /**
     * Reused by getVisibleTiles; each call empties and refills the same list, so a list returned
     * earlier changes under its holder.
     */
    private ArrayList<BoardTile> visibleTiles;
    /**
     * Entity to stored position; null or empty means nothing to restore, and serialize writes
     * these positions instead of the live ones when it holds entries.
     */
    public HashMap<GameEntity, Vec3> savedPositions;
    public boolean pendingEffects;
    /**
     * Index of the largest count from computeBonuses, or the current city's fallback when no count
     * is positive; saved under key 28162.
     */
    public int bestIndex;
    /**
     * Z value used by draw() for both fill triangles and, plus 5, for the number label.
     */
    public float depth;
    /**
     * The four corners of the diamond filled in draw(); the constructor seeds them at the integer
     * extremes.
     */
    public Point2 leftPoint;
    public Point2 rightPoint;
    public Point2 topPoint;
    public Point2 bottomPoint;
    public Triangle2D upperArea;
    public Triangle2D lowerArea;
    /**
     * Tiles currently in the zone, edited by addTo and removeFrom and walked by the marker,
     * highlight and mesh rebuilds.
     */
    public ArrayList<BoardTile> tiles;
    /**
     * Tiles given flag 16 by rebuildHighlights, kept so clearHighlights can reset that flag on
     * exactly those tiles.
     */
    private ArrayList<BoardTile> highlighted;
    public RenderTargetHolder primaryMesh;
    public RenderTargetHolder secondaryMesh;
    /**
     * Starts true so the first update() on a device that is not low-memory records the mesh.
     */
    public boolean needsRefresh;
    /**
     * Set when an entity is added or removed while its scene is paused; markSaveDirty(true) only
     * saves when this is set, and restorePositions clears it.
     */
    public boolean restorePending;
    /**
     * One-based label drawn over the zone: the zone with index 0 shows 1.
     */
    private int displayNumber;
    /**
     * Three masks, each rebuilt from the entity list in update() once flagged dirty.
     */
    public ClippedRenderer[] renderers;
    /**
     * Walked by linkNeighbours, separate from tiles.
     */
    public ArrayList<BoardTile> cells;
    /**
     * Filled by linkNeighbours; tile edits here push dirty flags to each listed zone.
     */
    public ArrayList<Category> neighbours;
    public ArrayList<GameEntity> entities;
    public ArrayList<Integer> indices;
    public ArrayList<BoardScreen> screens;
    private int colorArgb;
    public SpriteInstance markerSprite;
    private final GameWorld world;
    public SpriteInstance highlightSprite;

    /**
     * The left and top points start at Integer.MAX_VALUE and the right and bottom points at Integer.MIN_VALUE, so the first
     * min or max taken against them replaces them.
     */
    public Category(GameWorld world, int index) {
        super();
        this.depth = -1f;
        this.leftPoint = new Point2(Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.rightPoint = new Point2(Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.topPoint = new Point2(Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.bottomPoint = new Point2(Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.upperArea = new Triangle2D(0, 0, 0, 0, 0, 0);
        this.lowerArea = new Triangle2D(0, 0, 0, 0, 0, 0);
        this.tiles = new ArrayList<BoardTile>();
        this.highlighted = new ArrayList<BoardTile>();
        this.primaryMesh = new RenderTargetHolder(null,
                MaterialTable.getMaterial(141));
        this.secondaryMesh = new RenderTargetHolder(null,
                MaterialTable.getMaterial(142));
        this.needsRefresh = true;
        this.restorePending = false;
        this.displayNumber = index + 1;
        this.renderers = new ClippedRenderer[] {
                new ClippedRenderer(null, MaterialTable.getMaterial(3)),
                new ClippedRenderer(null, MaterialTable.getMaterial(128)),
                new ClippedRenderer(null, MaterialTable.getMaterial(1))
        };
        this.cells = new ArrayList<BoardTile>();
        this.neighbours = new ArrayList<Category>();
        this.entities = new ArrayList<GameEntity>();
        this.indices = new ArrayList<Integer>();
        this.screens = new ArrayList<BoardScreen>();
        GLLib.initRandom();
        // random RGB with a fixed alpha
        this.colorArgb = MathUtil.random.nextInt() & 0xFFFFFF | 0x50000000;
        this.markerSprite = new SpriteInstance(
                SpriteLoader.getFixedTexture(56), -1);
        this.world = world;
        this.highlightSprite = new SpriteInstance(SpriteLoader.getSprite(2), -1);
    }

    /**
     * Redraws only when maskDirty: the batch is released and reacquired, then one frame is drawn
     * per tile that is neither blocked nor captured. Example: a tile at screen 300,200 has its
     * frame drawn at 236,136, depth shifted by coords[5].
     */
    private void rebuildMarkers() {
        if (maskDirty) {
            maskDirty = false;
            markerSprite.release();
            markerSprite.acquire();
            int n = tiles.size();
            for (int i = 0; i < n; ++i) {
                final BoardTile tile = tiles.get(i);
                if (!tile.isBlockedOrCaptured()) {
                    BatchRenderer.setDepthOffset(tile.coords[5]);
                    final short frameId = tile.coords[4];
                    // A negative frame id in coords[4] means the tile gets no marker, though its
                    // depth offset is still set and reset.
                    if (frameId >= 0) {
                        markerSprite.sprites.drawFrame(frameId,
                                tile.coords[2] - 64, tile.coords[3] - 64, 1.0f, 2.0f, 0.0f);
                    }
                    // The depth offset is global renderer state, so it is reset after each tile so
                    // that later draws are not shifted.
                    BatchRenderer.setDepthOffset(0.0f);
                }
            }
            markerSprite.flush();
        }
    }

    /**
     * Runs only when highlightDirty. Old highlights are cleared first so their flag 16 is reset,
     * then each of the four side neighbours of every zone tile is tested and drawn with frame 5.
     */
    private void rebuildHighlights() {
        if (highlightDirty) {
            highlightDirty = false;
            clearHighlights();
            highlightSprite.acquire();
            final int tileCount = tiles.size();
            for (int i = 0; i < tileCount; ++i) {
                final BoardTile tile = tiles.get(i);
                final TileMap tileMap = world.tileMap;
                for (int dir = 0; dir < 4; ++dir) {
                    final BoardTile neighbour = tileMap.getNeighbour(tile, GameConfig.sideIndices[dir]);
                    if (neighbour != null) {
                        // In tutorial mode only restricted tiles qualify; outside it any neighbour
                        // goes on to the placement test.
                        if (!QuestManager.getTutorialMode() || TileMap.isRestrictedTile(neighbour)) {
                            // Flag 16 marks a tile already highlighted, so a neighbour shared by
                            // two zone tiles is added and drawn once.
                            if (tileMap.canPlace(neighbour) && !neighbour.hasFlag(16)) {
                                BatchRenderer.setDepthOffset(neighbour.coords[5]);
                                highlighted.add(neighbour);
                                highlightSprite.sprites.drawFrame(5,
                                        neighbour.coords[2], neighbour.coords[3], 1.0f, 2.0f, 0.0f);
                                neighbour.setFlag(16, true);
                                BatchRenderer.setDepthOffset(0.0f);
                            }
                        }
                    }
                }
            }
            highlightSprite.flush();
        }
    }

    /**
     * basic picks the smaller basic tag set over the full one; either way the type byte is added
     * afterwards.
     */
    private static RecordStore serializeEntity(GameEntity entity, boolean basic) {
        final RecordStore tags = basic ? entity.saveBasicTags() : entity.saveToTags();
        // Key 14091 holds the type byte that load switches on. The cast keeps only the low
        // 8 bits.
        tags.put(14091, new Variant((byte) entity.getSaveType()));
        return tags;
    }

    /**
     * Per-frame refresh: dirty masks, markers, highlights, then the tile mesh when needsRefresh is
     * set.
     */
    public void update() {
        // Masks are rebuilt from the current entity list before markers and highlights are
        // redrawn.
        for (ClippedRenderer renderer : renderers) {
            if (renderer.dirty) {
                renderer.buildMask(entities);
            }
        }
        rebuildMarkers();
        rebuildHighlights();

        // On low-memory devices needsRefresh stays set and the mesh is not built. Only primaryMesh
        // receives captured geometry; secondaryMesh is just reset.
        if (needsRefresh && !DeviceProfile.isLowMemory) {
            needsRefresh = false;
            primaryMesh.releaseTarget();
            secondaryMesh.releaseTarget();
            BatchRenderer.beginRecording();
            final int n = tiles.size();
            for (int i = 0; i < n; ++i) {
                final BoardTile tile = tiles.get(i);
                // A model is fetched for each tile and only the bones matching that tile's flags
                // are drawn into the recording.
                final Skeleton model = ModelCache.getModelOrCopy(240, false);
                // The translate pushed here is popped after the tile's parts, so offsets do not
                // pile up across tiles.
                BatchRenderer.addTranslate(tile.coords[2], tile.coords[3], tile.coords[5]);
                // show the model parts whose tile flag is set and whose effect is enabled
                for (int part = 0; part < 14; ++part) {
                    // Each flagParts row pairs a tile flag at [0] with the bone index at [1];
                    // flagEffects supplies the step that must be enabled.
                    if (tile.hasFlag(BoardTile.flagParts[part][0])
                            && TutorialState.isStepEnabled(BoardTile.flagEffects[part])) {
                        final int partIndex = BoardTile.flagParts[part][1];
                        model.drawBone(partIndex);
                    }
                }
                BatchRenderer.popTransforms(1);
            }
            primaryMesh.target = BatchRenderer.endRecording();
        }
    }

    /**
     * Forces every clipped renderer to rebuild its mask on the next update().
     */
    public final void markAllDirty() {
        ClippedRenderer[] crs = this.renderers;
        int j = crs.length;
        for (int i = 0; i < j; ++i) {
            crs[i].dirty = true;
        }
    }

    /**
     * Returns the zone tiles without flag 2, in tile order, in the shared visibleTiles list.
     */
    public final ArrayList<BoardTile> getVisibleTiles() {
        if (this.visibleTiles == null) {
            this.visibleTiles = new ArrayList<BoardTile>();
        } else {
            this.visibleTiles.clear();
        }
        final int n = this.tiles.size();
        int i = 0;
        for (;;) {
            if (i >= n)
                break;
            final BoardTile tile = this.tiles.get(i);
            if (!tile.hasFlag(2)) {
                this.visibleTiles.add(tile);
            }
            i = i + 1;
        }
        return this.visibleTiles;
    }

    /**
     * Acts only when restorePending is set and savedPositions is non-null. An empty map is just
     * set to null, and the method returns before clearing restorePending.
     */
    public final void restorePositions() {
        if (this.restorePending && this.savedPositions != null) {
            if (this.savedPositions.isEmpty()) {
                this.savedPositions = null;
                return;
            }

            Iterator<GameEntity> iter = this.savedPositions.keySet().iterator();
            while (iter.hasNext()) {
                GameEntity entity = iter.next();

                // Only entities reporting isDirty are moved back and re-added; the rest keep their
                // current position, yet their entries are still dropped when the map is set to
                // null.
                if (entity.isDirty()) {
                    Vec3 pos = this.savedPositions.get(entity);

                    if (pos != null) {
                        entity.setPositionVec(pos);
                        entity.scene.addEntity(entity);
                        // Units are marked clean again and reattached to their scene.
                        if (entity instanceof Unit) {
                            Unit unit = (Unit) entity;
                            unit.dirty = false;
                            unit.attachTo(entity.scene);
                            unit.addToScene();
                        }
                    }
                }
            }
            this.savedPositions = null;
            this.restorePending = false;
        }
    }

    /**
     * Drops the marker and highlight batches, so the next update() draws them again.
     */
    public final void resetBuffers() {
        this.markerSprite.release();
        clearHighlights();
        this.maskDirty = true;
        this.highlightDirty = true;
    }

    /**
     * Flag 16 is reset on each tile before the list is emptied, so rebuildHighlights can highlight
     * them again.
     */
    public final void clearHighlights() {
        this.highlightSprite.release();
        for (int i = 0; i < this.highlighted.size(); ++i) {
            highlighted.get(i).setFlag(16, false);
        }
        highlighted.clear();
    }

    /**
     * Mark bits are cleared both before and after recalcShape, so it starts and finishes with none
     * set. All four surrounding tiles are then used without a null check, so each must exist, and
     * they update their bonuses.
     */
    public final void removeFrom(TileMap tileMap, BoardTile tile) {
        tile.clearMarkBits();
        tile.recalcShape(tileMap, true);
        tile.clearMarkBits();

        for (int tilei = 0; tilei < 4; ++tilei) {
            final BoardTile nextTile = tileMap.getTileAround(tile, tilei);
            nextTile.clearMarkBits();
            nextTile.updateBonuses(tileMap);
        }
        // After the tile leaves, this zone and every neighbour zone are flagged so their next
        // update() redraws markers and highlights.
        tiles.remove(tile);
        maskDirty = true;
        highlightDirty = true;
        pendingEffects = true;
        final int nLevels = neighbours.size();
        for (int li = 0; li < nLevels; ++li) {
            final Category tileLevel = neighbours.get(li);
            tileLevel.maskDirty = true;
            tileLevel.highlightDirty = true;
            tileLevel.pendingEffects = true;
        }
    }

    /**
     * Reads the layout written by serialize: the count at 28161, entity i at 27161 + i, and
     * bestIndex at 28162. Missing 28161 or 28162 throws out of this method.
     */
    public final void load(RecordStore state, GameWorld world, boolean restored) {
        // Each entity is read inside its own try, so one bad record is printed and skipped while
        // the rest still load.
        final int count = state.get(Integer.valueOf(28161)).getInt(0);
        for (int ei = 0; ei < count; ++ei) {
            try {
                final RecordStore entityTags = state.get(Integer.valueOf(ei + 27161)).getRecords();
                final byte entityType = entityTags.get(Integer.valueOf(14091)).getByte();
                GameEntity newEntity = null;
                switch (entityType) {
                    case 0:
                        newEntity = new Marker();
                        break;
                    case 1:
                        newEntity = new BattleScene();
                        break;
                    case 2:
                        newEntity = new BoardActor();
                        break;
                    case 3:
                        newEntity = new PathMoveScene();
                        break;
                    case 4:
                        newEntity = new SpecialFollower();
                        break;
                    case 5:
                        newEntity = new ChargeActor();
                        break;
                    case 6:
                        newEntity = new Gauge();
                        break;
                    case 7:
                        newEntity = new DailyReward();
                        break;
                    case 8:
                        newEntity = new StatusPanel();
                        break;
                    case 9:
                        newEntity = new BonusScene();
                        break;
                    // An unknown type leaves newEntity null; the field write below then throws,
                    // and the catch skips that record.
                    default:
                        GLLib.log("Cant create entity with id = " + (int) entityType);
                        break;
                }
                newEntity.scene = world;
                newEntity.readTagData(entityTags, restored);

                // Units go straight into the world, not this zone's entity list; other types go
                // through addEntity, which sorts the list and recomputes bestIndex.
                if (newEntity instanceof Unit) {
                    world.addEntity(newEntity);
                    final Unit unit = (Unit) newEntity;
                    unit.attachTo(world);
                    // Accidents are enabled only on a fresh load, not when restoring.
                    if (!restored) {
                        final AccidentManager accidents = AccidentManager.getInstance();
                        CityManager.getInstance();
                        accidents.enableAccidentsFor(unit);
                    }
                } else {
                    addEntity(newEntity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Overwrites any bestIndex that addEntity computed during the loop with the saved value.
        bestIndex = state.get(Integer.valueOf(28162)).getInt(0);
    }

    /**
     * A tile already in the zone is ignored. With rebuild true, markers and highlights are redrawn
     * at once instead of waiting for update().
     */
    public final void addTo(BoardTile tile, boolean rebuild) {
        if (!tiles.contains(tile)) {
            tiles.add(tile);
            maskDirty = true;
            highlightDirty = true;
            pendingEffects = true;
            if (rebuild) {
                rebuildMarkers();
                rebuildHighlights();
            }

            final int nCategories = neighbours.size();

            for (int ci = 0; ci < nCategories; ++ci) {
                final Category tileCategory = neighbours.get(ci);
                tileCategory.maskDirty = true;
                tileCategory.highlightDirty = true;
                tileCategory.pendingEffects = true;
            }
        }
    }

    /**
     * Saves when pendingRestore is false, or when it is true and restorePending is set. The save
     * slot is the zone's position in the tile manager list plus 16: position 2 gives slot 18.
     */
    public final void markSaveDirty(boolean pendingRestore) {
        if ((pendingRestore && restorePending) || !pendingRestore) {
            final int idx = TileManager.getTiles().indexOf(this) + 16;
            SaveManager.markDirty(idx);
        }
    }

    /**
     * Count goes at 28161, entity i at 27161 + i and bestIndex at 28162, the layout load reads.
     * Example: three entities fill keys 27161 to 27163 with 3 stored at 28161.
     */
    public final RecordStore serialize(boolean basic) {
        RecordStore tags = new RecordStore();
        final boolean hasPendingRestore = savedPositions != null && !savedPositions.isEmpty();
        // Stored positions win over the live list, and entries follow the map's iteration order
        // rather than priority order.
        if (hasPendingRestore) {
            final Vec3 curPos = new Vec3();
            tags.put(28161, new Variant(savedPositions.size()));
            int idx = 0;
            Iterator<GameEntity> iter = savedPositions.keySet().iterator();
            while (iter.hasNext()) {
                GameEntity entity = iter.next();
                // save the entity at its stored position, then put it back
                curPos.copy(entity.position);
                entity.setPositionVec(savedPositions.get(entity));
                tags.put(idx + 27161, new Variant(serializeEntity(entity, basic)));
                entity.setPositionVec(curPos);
                idx++;

            }
        } else {
            final int entityCount = entities.size();
            tags.put(28161, new Variant(entityCount));
            for (int ei = 0; ei < entityCount; ++ei) {
                final GameEntity entity = entities.get(ei);
                tags.put(ei + 27161, new Variant(serializeEntity(entity, basic)));
            }
        }
        tags.put(28162, new Variant(bestIndex));
        return tags;
    }

    /**
     * Draw the zone's background/outline into the world frame.
     */
    @Override
    public final void draw() {
        if (this.visible) {
            BatchRenderer.setColorArgb(this.colorArgb);

            // Two triangles sharing the top-bottom diagonal fill the diamond.
            BatchRenderer.drawTriangle(topPoint.x, topPoint.y, depth, leftPoint.x, leftPoint.y, depth, bottomPoint.x,
                    bottomPoint.y, depth);
            BatchRenderer.drawTriangle(topPoint.x, topPoint.y, depth, rightPoint.x, rightPoint.y, depth, bottomPoint.x,
                    bottomPoint.y, depth);
            // The label is drawn at the fill's depth plus 5, at the left corner's x and the top
            // corner's y.
            BatchRenderer.setDepthOffset(depth + 5.0f);
            FontManager.getPrimaryFontSprite().drawString("" + displayNumber, leftPoint.x, topPoint.y, 3);
            BatchRenderer.setDepthOffset(0.0f);
        }
    }

    /**
     * Walks cells, not tiles. Every directional neighbour must exist. Each adjacent zone is
     * added once, and this zone never is.
     */
    public final void linkNeighbours(GameWorld world) {
        final TileMap tileMap = world.tileMap;
        final int tileCount = cells.size();
        for (int i = 0; i < tileCount; ++i) {
            final BoardTile tile = cells.get(i);
            for (int dir = 0; dir < 4; ++dir) {
                final BoardTile neighbour = tileMap.getDirectionalTile(tile, GameConfig.sideIndices[dir]);
                // The tile's level field names the zone owning it; tiles with no zone are skipped.
                final Category neighbourCategory = neighbour.level;
                if (neighbourCategory != null && (neighbourCategory != this)
                        && !neighbours.contains(neighbourCategory)) {
                    neighbours.add(neighbourCategory);
                }
            }
        }
    }

    public final void addEntity(GameEntity entity) {
        this.entities.add(entity);

        // The list is re-sorted by priority after every add.
        GameWorld.sortByPriority(entities);

        // Masks are only flagged here when reflections are off; removeEntity flags them in every
        // case.
        if (!GameConfig.reflectionsEnabled) {
            markAllDirty();
        }
        this.highlightDirty = true;

        // While the scene is paused the save is deferred through restorePending; otherwise the
        // zone's save slot is marked dirty now.
        if (entity.scene.paused) {
            restorePending = true;
        } else {
            markSaveDirty(false);
        }

        // bestIndex becomes the first index holding the strictly largest positive count. Example:
        // counts {0,3,3,1} give 1; all zeros leave -1, which falls back to the city's best bonus
        // index.
        int bestIdx = -1;
        int bestVal = 0;
        {
            final int[] counts = world.computeBonuses(entities);
            for (int ci = 0, nCounts = counts.length; ci < nCounts; ++ci) {
                if (counts[ci] > bestVal) {
                    bestVal = counts[ci];
                    bestIdx = ci;
                }
            }
        }

        bestIndex = bestIdx;

        if (bestIndex < 0) {
            bestIndex = CityManager.getInstance().currentCity.getBestBonusIndex();
        }
    }

    /**
     * Unlike addEntity, this neither re-sorts nor recomputes bestIndex, so the stored index stays
     * as it was.
     */
    public final void removeEntity(GameEntity entity) {
        this.entities.remove(entity);
        markAllDirty();
        this.highlightDirty = true;

        if (entity.scene.paused) {
            restorePending = true;
        } else {
            markSaveDirty(false);
        }
    }
}
