/*
 * Spawns moving pieces onto a GameWorld's tiles and keeps a singleton queue of extra pieces placed
 * at random. getInstance fills the static kind-to-id lists from OdsTables before the first
 * instance is made. Each spawn first picks an anchor tile and runs markPiece, which sets
 * BoardTile's global mode from the anchor's first active neighbour; createPiece then reads that
 * mode as the new piece's facing. refill clears all jobs and queued pieces, spawns for selected
 * buildings while counting in accumulated, then rebuildQueue turns that count into random spawns.
 * reset and refresh bracket edit mode through the started flag.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class SpawnManager
{

    public SpawnManager()
    {
        new ArrayList();
        tick = 0;
        primaryOrder = (new int[] {
            3, 0, 1, 2
        });
        // markPiece checks neighbour directions in this order and stores the position, not the
        // direction: if only direction 0 is active it checks 2, 3, then 0 and sets mode 2.
        secondaryOrder = (new int[] {
            2, 3, 0, 1
        });
        pending = false;
        queue = new ArrayList<MovingPiece>();
        started = false;
    }

    /**
     * Marks against the current city's map rather than any board passed to the caller, so spawnAt
     * and spawnRandom get their facing from that city.
     */
    private void prepareForPlacing(BoardTile startTile)
    {
        markPiece(CityManager.getInstance().currentCity, startTile);
    }

    /**
     * In tutorial mode, types other than 3 and 14..16 are throttled in cycles of spawnCycle unless
     * suppressSpawn is set. With pieceLimit 2, calls 1-2 place real pieces. Calls 3-5 return a
     * bare MovingPiece that is neither set up nor added to the board, and call 5 resets the
     * counter. With pieceLimit at 5 or more, every call spawns.
     */
    public static MovingPiece createPiece(GameWorld board, int techType, BoardTile anchor, int startDir, boolean disableBinding)
    {
        if (GameConfig.tutorialEnabled && (techType < 14 || techType > 16) && techType != 3 && !suppressSpawn)
        {
            spawnCounter++;
            if (spawnCounter > DeviceProfile.pieceLimit)
            {
            	if(spawnCounter >= spawnCycle)
    			{
	            	spawnCounter = 0;
    			}
                // This piece never reaches setup or the board, so createPiece never returns null,
                // even while throttled.
                return new MovingPiece(board);
            }
            if (spawnCounter == spawnCycle)
            {
            	spawnCounter = 0;
            }
        }
        // The table value 1 at (5, 14, techType) selects the SelectionMarker subclass; any other
        // value gives a plain MovingPiece.
        MovingPiece tile = OdsTables.getIntValue(5, 14, techType) == 1 ? new SelectionMarker(board) : new MovingPiece(board);
        // maxDepth keeps the largest playerIndex seen. It reads the value as constructed, before
        // setup runs.
        if (maxDepth < tile.playerIndex)
        {
            maxDepth = tile.playerIndex;
        }
        tile.setup(board, techType);
        board.addEntity(tile);
        tile.setFacing(startDir);
        tile.attachTo(anchor);
        tile.slotLocked = disableBinding;
        // Placement comes last, after type, facing, anchor and slot lock are all set on the piece.
        tile.placeOn(board);
        return tile;
    }

    /**
     * Searches in widening order: the building's own tiles, then rings 2 to 9 around it, then the
     * current city's activeGems. The first playable tile wins and is passed to markPiece. A null
     * building skips straight to the city list.
     */
    private BoardTile pickPiece(GameWorld board, Unit building)
    {
        if (building != null)
        {
            List tiles = Arrays.asList(building.getTiles());
            int size = tiles.size();
            for (int i = 0; i < size; i++)
            {
                BoardTile tile = (BoardTile)tiles.get(i);
                if (tile.isPlayable())
                {
                    markPiece(board, tile);
                    return tile;
                }
            }

            for (int state = 2; state < 10; state++)
            {
                List candidates = building.getTilesInRing(board, state);
                int count = candidates.size();
                for (int j = 0; j < count; j++)
                {
                    BoardTile tile = (BoardTile)candidates.get(j);
                    if (tile.isPlayable())
                    {
                    	markPiece(board, tile);
                        return tile;
                    }
                }

            }

        }
        List allTiles = CityManager.getInstance().currentCity.getTerrain().activeGems;
        int tileCount = allTiles.size();
        for (int k = 0; k < tileCount; k++)
        {
            BoardTile tile = (BoardTile)allTiles.get(k);
            if (tile.isPlayable())
            {
            	markPiece(board, tile);
                return tile;
            }
        }

        // No playable tile exists, so a random gem is returned without markPiece, and the global
        // mode keeps whatever value it had before.
        return (BoardTile)allTiles.get(MathUtil.randomIntInRange(0, allTiles.size()));
    }

    /**
     * Walks consecutive pairs and adds TileMap.quadrant(to, from) only when the second tile is not
     * matchable. Three tiles give at most two entries, and the result holds only those indices.
     */
    public static ArrayList computeDistances(TileMap map, ArrayList tileRefs, boolean includeUnbuildable)
    {
        ArrayList indices = new ArrayList();
        int count = tileRefs.size();
        for (int i = 0; i < count - 1; i++)
        {
            BoardTile from = (BoardTile)tileRefs.get(i);
            BoardTile to = (BoardTile)tileRefs.get(i + 1);
            if (!to.isMatchable())
            {
                indices.add(Integer.valueOf(TileMap.quadrant(to, from)));
            }
        }

        return indices;
    }

    public static void linkPieces(BoardTile center, int index, BoardTile target)
    {
        center.setNeighbor(index, target);
    }

    /**
     * If no neighbour is active, the global mode is left unchanged from the previous placement.
     */
    private void markPiece(GameWorld grid, BoardTile anchor)
    {
        for (int i = 0; i < primaryOrder.length; i++)
        {
            int checkIdx = secondaryOrder[i];
            BoardTile neighbor = grid.tileMap.getNeighbour(anchor, checkIdx);
            if (neighbor.isActive())
            {
                BoardTile.setGlobalMode(i);
                break;
            }
        }

    }

    public static boolean isZero(int value)
    {
        return value == 0;
    }

    public static boolean isSpecialKind(int kind)
    {
        return 12 == kind || 13 == kind;
    }

    /**
     * Creates empty lists for groups 0, 1 and 2 only. rebuildQueue looks its list up by kind, so
     * kind must be one of these values.
     */
    private static void initKindMap()
    {
        for (int i = 0; i < 3; i++)
        {
            groupToIndices.put(Integer.valueOf(i), new ArrayList());
        }

    }

    public static SpawnManager getInstance()
    {
        if (instance == null)
        {
            // Lists for kinds 0 to 26. The table must map every id to one of these kinds or to -1;
            // any other kind would find no list to add to.
            for (int i = 0; i < 27; i++)
            {
                kindToIds.put(Integer.valueOf(i), new ArrayList());
            }

            for (int i = 0; i < 74; i++)
            {
                // Column 88 of table 0 gives each of the 74 ids its kind, and -1 means the id
                // belongs to no kind. spawnForGroup reads the same column to choose a piece type.
                int kind = OdsTables.getIntValue(0, 88, i);
                if (kind != -1)
                {
                    ((ArrayList)kindToIds.get(Integer.valueOf(kind))).add(Integer.valueOf(i));
                }
            }

            initKindMap();
            instance = new SpawnManager();
        }
        return instance;
    }

    public static int getMaxDepth()
    {
        return maxDepth;
    }

    public final MovingPiece spawnFromGroup(GameWorld board, int pieceType, Unit building)
    {
        MovingPiece newTile = null;
        if (!building.isDead())
        {
            BoardTile origin = pickPiece(board, building);
            // With pieceType -1 a tile is still picked and marked, but no piece is made and null
            // is returned.
            if (pieceType != -1)
            {
                newTile = createPiece(board, pieceType, origin, BoardTile.getGlobalMode(), false);
            }
        }
        return newTile;
    }

    public final MovingPiece spawnAt(GameWorld board, int pieceType, BoardTile anchor)
    {
        prepareForPlacing(anchor);
        return createPiece(board, pieceType, anchor, BoardTile.getGlobalMode(), false);
    }

    public final MovingPiece spawnForGroup(GameWorld board, Unit building, boolean disableBinding)
    {
        if (!building.isDead())
        {
            BoardTile origin = pickPiece(board, building);
            int techType = OdsTables.getIntValue(0, 88, building.entityId);
            if (techType != -1)
            {
                return createPiece(board, techType, origin, BoardTile.getGlobalMode(), disableBinding);
            }
        }
        return null;
    }

    /**
     * Stops as soon as minCount jobs with this id exist. Otherwise it adds at most one piece, and
     * only when the picked tile's slots are all free.
     */
    public void spawnIfNeeded(GameWorld board, int groupId, int minCount, int buildingId, boolean disableBinding)
    {
        // Counts jobs whose entityId equals groupId and returns as soon as the count reaches
        // minCount. With minCount 0 or less, the first match returns.
        ArrayList worldTechEntities = board.jobs;
        int worldTechEntitiesIndex = 0;
        int worldTechEntitiesSize = worldTechEntities.size();
        for(int worldTechEntitiesCount = 0; worldTechEntitiesIndex < worldTechEntitiesSize; worldTechEntitiesIndex++)
        {
            GameEntity selected = (GameEntity)worldTechEntities.get(worldTechEntitiesIndex);
            if (selected.entityId == groupId && ++worldTechEntitiesCount >= minCount)
                return;
        }

        // If no building has this id, pickPiece receives null and falls back to the city's gem
        // list.
        Unit building = board.findBuildingById(buildingId);
        BoardTile tile = pickPiece(board, building);
        int params1 = BoardTile.getGlobalMode();
        if (tile.isFullyFilled(true))
        {
            MovingPiece individualTech1 = createPiece(board, groupId, tile, params1, false);
        }
    }

    /**
     * Clears before spawning. Buildings whose mask is 8 always spawn; other eligible ones spawn
     * only at list positions divisible by 3, so positions 0..9 spawn at 0, 3, 6 and 9. accumulated
     * counts attempts even when no piece is created.
     * Unless forced, it runs only while the road network has changes that are not connected yet
     * (BoardController.dirty).
     */
    public final void refill(GameWorld board, boolean force)
    {
        if (board.getTerrain().dirty || force)
        {
            clearQueue(board);
            ArrayList buildings = board.buildings;
            int count = buildings.size();
            for (int i = 0; i < count; i++)
            {
                Unit selected = (Unit)buildings.get(i);
                if (!selected.isUnderConstruction() && selected.computeMask(26) != 10 && selected.computeMask(26) != 12)
                {
                    if (selected.computeMask(26) == 8)
                    {
                        spawnForGroup(board, selected, false);
                        accumulated++;
                    } else
                    if (i % 3 == 0)
                    {
                        spawnForGroup(board, selected, false);
                        accumulated++;
                    }
                }
            }

            // Runs after the loop so the number of spawn attempts counted in accumulated decides
            // the queue size.
            rebuildQueue(board);
        }
    }

    public final void refillOnce(GameWorld board, boolean force)
    {
        // started makes repeat calls do nothing until reset or refresh sets it false again.
        // pending is cleared after the fill.
        if (!started)
        {
            started = true;
            refill(board, force);
            pending = false;
        }
    }

    public final MovingPiece spawnRandom(GameWorld bd, int kind)
    {
        ArrayList tiles = bd.getTerrain().typeAGems;
        int count = tiles.size();
        // Starts at a random gem and steps forward with wraparound. With 4 tiles and start 3 it
        // tries 3, 0, 1, 2, and after count + 1 steps it uses the current tile even if that tile
        // is not playable.
        int index = MathUtil.randomIntInRange(0, count);
        BoardTile anchor = (BoardTile)tiles.get(index);
        int i = 0;
        while (!anchor.isPlayable()) 
        {
            i++;
            index = (index + 1) % count;
            anchor = (BoardTile)tiles.get(index);
            if (i > count)
            {
                break;
            }
        }
        prepareForPlacing(anchor);
        return createPiece(bd, kind, anchor, BoardTile.getGlobalMode(), false);
    }

    public void rebuildQueue(GameWorld bd)
    {
        // Ten counted spawns give (int) 3.0 = 3 queued pieces to spread over the catalog.
        int targetSize = (int)Math.abs(accumulated * 0.3F);
        int groupId = kind;
        ArrayList catalog = (ArrayList)groupToIndices.get(Integer.valueOf(groupId));
        catalog.clear();
        for (int i = 0; i < 27; i++)
        {
            // Kind i joins the catalog only if table (5, 12, i) equals the current kind and at
            // least one finished building has an id listed for kind i.
            int mappedGroup = OdsTables.getIntValue(5, 12, i);
            if (mappedGroup != groupId)
            {
                continue;
            }
            ArrayList allowed = (ArrayList)kindToIds.get(Integer.valueOf(i));
            boolean found = false;
            ArrayList buildings = bd.buildings;
            for (int j = buildings.size() - 1; j >= 0; j--)
            {
                Unit b = (Unit)buildings.get(j);
                if (allowed.contains(b.entityId) && !b.isUnderConstruction())
                {
                    found = true;
                    break;
                }
            }

            if (found)
            {
                catalog.add(Integer.valueOf(i));
            }
        }

        catalog = (ArrayList)groupToIndices.get(Integer.valueOf(kind));
        int entries = catalog.size();
        if (entries > 0)
        {
            // With targetSize 3 and 2 entries each kind gets 1 piece, so 2 in total. Because of
            // the floor of 1, the queue is never empty when the catalog has entries, even when
            // targetSize is 0.
            int perKind = targetSize / entries;
            if (perKind <= 0)
            {
                perKind = 1;
            }
            // The list is cleared only when the catalog has entries. clearQueue already took the
            // old queued pieces off the board but left them in the list.
            queue.clear();
            for (int k = 0; k < entries; k++)
            {
                int pieceId = ((Integer)catalog.get(k)).intValue();
                for (int q = 0; q < perKind; q++)
                {
                    MovingPiece placed = spawnRandom(bd, pieceId);
                    queue.add(placed);
                }

            }

        }
    }

    public final void clearQueue(GameWorld bd)
    {
        // Zeroing accumulated here starts the count that refill builds up for rebuildQueue.
        accumulated = 0.0F;
        ArrayList jobs = bd.jobs;
        for (int i = jobs.size() - 1; i >= 0; i--)
        {
            GameEntity e = (GameEntity)jobs.get(i);
            bd.removeEntity(e);
        }

        int qSize = queue.size();
        // Queued pieces are removed from the board, but the list itself is emptied only in
        // rebuildQueue.
        for (int j = 0; j < qSize; j++)
        {
            MovingPiece p = queue.get(j);
            bd.removeEntity(p);
        }

        if (GameConfig.tutorialEnabled)
        {
            // In tutorial mode the createPiece throttle restarts its cycle after each clear.
            spawnCounter = 0;
        }
    }

    /**
     * Edit mode begins: spawning stops and the current city's pieces leave the board, since the
     * roads under them may change. refresh fills the city again.
     */
    public static void reset()
    {
        SpawnManager manager = getInstance();
        manager.started = false;
        manager.clearQueue(CityManager.getInstance().currentCity);
    }

    /**
     * Edit mode ends: the city gets new pieces on its roads as they are now, and spawning
     * restarts.
     */
    public final void refresh(GameWorld board)
    {
        started = false;
        refillOnce(board, true);
    }

    private int[] primaryOrder;
    private int[] secondaryOrder;
    /**
     * Spawn attempts since the last clearQueue. rebuildQueue takes 30% of it as the queue size.
     */
    private float accumulated;
    public int quota;
    /**
     * Group index, from 0 to 2, that rebuildQueue fills the queue for.
     */
    public int kind;
    public int tick;
    private boolean pending;
    public ArrayList<MovingPiece> queue;
    private static SpawnManager instance = null;
    private static HashMap groupToIndices = new HashMap();
    private static HashMap kindToIds = new HashMap();
    public boolean started;
    private static int maxDepth = 0;
    /**
     * Position in the tutorial throttle cycle of createPiece. It wraps to 0 on reaching
     * spawnCycle.
     */
    private static int spawnCounter = 0;
    private static int spawnCycle = 5;

    /**
     * When true, createPiece skips the tutorial throttle and every call spawns.
     */
    public static boolean suppressSpawn = false;

    static
    {
        new HashSet();
    }
}
