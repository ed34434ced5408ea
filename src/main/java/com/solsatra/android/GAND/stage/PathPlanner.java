/*
 * Builds and keeps a tile route for one selection marker while the player drags across the board,
 * and answers the marker's requests for its next direction. tryMove appends tiles to the path list
 * or cuts it back, and updateView trims it when the tapped tile is not under the unit. refreshPath
 * drops the tiles the unit has passed and hands what is left to a PathHint for drawing. A detected
 * U-turn, where a tile is followed by the tile before it, sets pivot, pendingDir and nextDir.
 * nextDirection uses up those turn fields first and otherwise falls back to scanning the path. The
 * path list and the turn fields are state shared by all these methods, and the stage is always
 * reached through the unit's host.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.PathHint;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;
import java.util.List;

public class PathPlanner implements DirectionChooser
{
    /**
     * Set by lockTarget; isLocked reports true while this is non-null.
     */
    public Unit              lockedTarget;
    public SelectionMarker   unit;
    /**
     * Tile where a U-turn happens. While the path's last tile is the pivot, tryMove refuses to
     * extend the path, and updateView keeps the path instead of restarting it.
     */
    private BoardTile        pivot;
    /**
     * Ordered route: index 0 is the start tile and the last entry is the tile getCurrentTile
     * returns.
     */
    private ArrayList<BoardTile> path          = new ArrayList<BoardTile>();
    /**
     * Six floats read as two points, at indices 0-1 and 3-4, after transformation into board
     * space.
     */
    private float[]              viewCoords    = new float[6];
    /**
     * Receives the raw bone bounds before they are copied into viewCoords and transformed.
     */
    private float[]              tmpCoords     = new float[6];
    private ArrayList<BoardTile> visibleTiles  = new ArrayList<BoardTile>();
    /**
     * Both direction fields use -1 to mean "no pending direction".
     */
    private int              pendingDir    = -1;
    private int              nextDir       = -1;
    /**
     * Set by detectTurnAround; the caller then sends the unit toward the pivot and clears the
     * flag.
     */
    private boolean          pendingTurn   = false;
    /**
     * While true, updateView leaves the path untrimmed when the tap falls elsewhere.
     */
    private boolean          reversing     = false;
    /**
     * Reused buffer that getPathTiles fills on each call.
     */
    private ArrayList<BoardTile> routeTiles    = new ArrayList<BoardTile>();
    private List<BoardTile>       candidates    = new ArrayList<BoardTile>();
    protected PathHint        renderer      = new PathHint();
    /**
     * While set, nextDirection takes the heading from the first step it scans, whatever the tile's
     * kind. The flag is cleared after one call.
     */
    public boolean           recalcNeeded  = false;
    
    /**
     * Registers this planner as the unit's slotChooser and picks the hint colour from colorIndex 0
     * to 2. Any other index leaves the PathHint's own colour.
     */
    public PathPlanner(SelectionMarker unit)
    {
        this.unit = unit;
        this.unit.slotChooser = this;

        switch (this.unit.colorIndex)
        {
            case 0:
                this.renderer.setColor(0, 255, 255);
                break;
            case 1:
                this.renderer.setColor(255, 255, 0);
                break;
            case 2:
                this.renderer.setColor(255, 75, 0);
                break;
        }
    }
    
    /**
     * Probes eight tiles. The first four are at offsets of ±2 in x and ±4 in y and are treated as
     * side probes. The other four are reached by taking two directional steps along each
     * GameConfig.sideIndices entry. With forward false, every enabled probe is added, so
     * duplicates can appear.
     */
    private ArrayList<BoardTile> collectNeighbors(BoardTile candidate, boolean forward)
    {
        ArrayList<BoardTile> result = new ArrayList<BoardTile>();
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        
        addCandidate(map.getTile(candidate.coords[0] - 2, candidate.coords[1]), result, forward, true);
        addCandidate(map.getTile(candidate.coords[0] + 2, candidate.coords[1]), result, forward, true);
        addCandidate(map.getTile(candidate.coords[0], candidate.coords[1] - 4), result, forward, true);
        addCandidate(map.getTile(candidate.coords[0], candidate.coords[1] + 4), result, forward, true);
        
        for (int i = 0; i < 4; i++)
        {
            BoardTile next = map.getDirectionalTile(map.getDirectionalTile(candidate, GameConfig.sideIndices[i]), GameConfig.sideIndices[i]);
            addCandidate(next, result, forward, false);
        }

        return result;
    }

    /**
     * Anchors the unit to the piece that MovingPiece.pieceAt finds for the given direction from
     * goal; this starts a U-turn move.
     */
    private void sendMove(int direction, BoardTile goal)
    {
        goal = MovingPiece.pieceAt(direction, goal);
        this.unit.setAnchor(goal);
    }
    
    /**
     * Null probes are ignored. What gets added is the open tile that findOpenTile resolves, not
     * the probed tile itself. In forward mode that open tile must also be absent from both target
     * and path, and for side probes it must not be matchable.
     */
    private void addCandidate(BoardTile tile, ArrayList<BoardTile> target, boolean forward, boolean sideMode)
    {
        if (tile == null)
            return;

        BoardTile open = CityManager.getInstance().currentCity.tileMap.findOpenTile(tile);
        
        boolean approved = tile.isEnabled();
        
        if (forward)
        {
            if (approved && !target.contains(open) && !this.path.contains(open))
            {
                if (!sideMode || !open.isMatchable())
                    approved = true;
                else
                    approved = false;
            }
            else
                approved = false;
        }

        if (approved)
            target.add(open);
    }
            
    /**
     * A path needs at least three tiles to contain an A, B, A pattern.
     */
    private void detectTurnAround()
    {
        if (this.path.size() < 3)
            return;

        // Reads the home city's map, unlike the current-city map used elsewhere.
        TileMap map = CityManager.getInstance().homeCity.tileMap;

        for (int i = 1; i < this.path.size() - 1; i++)
        {
            BoardTile first = this.path.get(i - 1);
            BoardTile second = this.path.get(i);
            
            // The scan stops at the first horizontal or vertical tile, so turns beyond that tile
            // are never detected.
            if (second.isHorizontalKind(map) || second.isVerticalKind(map))
                break;

            BoardTile third = this.path.get(i + 1);
            
            if (first == third)
            {
                this.reversing = true;
                this.pivot = second;
                // pendingDir is the heading from first into second and nextDir is the heading back
                // out. For example, in [A, B, A], pivot is B, pendingDir points from A to B, and
                // nextDir points from B to A.
                this.pendingDir = TileMap.quadrant(second, first);
                this.nextDir = TileMap.quadrant(third, second);
                this.pendingTurn = true;
                break;
            }
        }
    }
    
    /**
     * Returns true when the path changed. The early returns report whether target was pushed or
     * the path was reshaped.
     */
    public final boolean tryMove(BoardTile target)
    {
        boolean done = false;
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        
        if (target.isEnabled())
        {
            target = map.findOpenTile(target);

            BoardTile back;
            
            // back is the route's start: the first path tile, or the open tile under the unit when
            // the path is empty.
            if (this.path.isEmpty())
                back = map.findOpenTile(this.unit.currentPiece);
            else
                back = this.path.get(0);
            
            // Tapping the start tile again changes nothing.
            if (back != target)
            {
                BoardTile tail = getCurrentTile();
                
                // A marked-done target is only appended when the current end is also marked done
                // or is hidden.
                if (target.isMarkedDone())
                {
                    if (tail.isMarkedDone() || tail.isHiddenTile())
                    {
                        pushPath(target);
                        
                        done = true;
                    }
                }
                else if (!tail.isMarkedDone() || target.isMarkedDone() || target.isHiddenTile())
                {
                    // Collects the active tiles in the four neighbour directions of target, so an
                    // earlier path tile next to it can be found.
                    ArrayList<BoardTile> neighbors = new ArrayList<BoardTile>();
                    
                    for (int i = 0; i < 4; i++)
                    {
                        BoardTile neighbor = map.getNeighbour(target, i);
                        
                        if (neighbor.isActive())
                            neighbors.add(neighbor);
                    }
                    
                    // Looks from index 1 for an earlier path tile adjacent to target, so the route
                    // rejoins there instead of looping. For example, with [A, B, C, D, E] and
                    // target next to B at i = 1, the loop removes E, D and C, leaving [A, B], and
                    // then target is pushed to give [A, B, T]. Each removed tile is reported
                    // through onCardTapped.
                    for (int i = 1; i < this.path.size(); i++)
                    {
                        BoardTile neighbor = this.path.get(i);
                        
                        if (neighbor == this.pivot || !neighbors.contains(neighbor) || neighbor.isMarkedDone())
                            continue;
                        if (neighbor == this.pivot || neighbor == this.unit.anchorPiece)
                            continue;

                        boolean backtracking = false;
                        
                        // Cuts the path back to just after that neighbour. It stops early when
                        // the last tile belongs to a slot, so that tile and the ones before it
                        // stay.
                        while (this.path.size() > i + 1)
                        {
                            int last = this.path.size() - 1;
                            Unit advance = getGame().findSlotFor(this.path.get(last));
                            
                            if (advance != null)
                                break;
                            
                            getGame().onCardTapped(this.path.get(last));
                            this.path.remove(last);
                            
                            backtracking = true;
                        }
                        
                        // Appends only after an actual cut. If nothing was cut or the checks fail,
                        // the outer loop goes on to later indices.
                        if (backtracking && back != this.pivot && !tail.isMarkedDone() && map.isReachable(getCurrentTile(), target))
                        {
                            pushPath(target);
                            return true;
                        }
                    }

                    // heading points from back to target; turnAround is true when it points
                    // opposite to the unit's facing.
                    int heading = TileMap.quadrant(target, back);
                    boolean turnAround = TileMap.opposite(heading) == this.unit.getFacing();
                    boolean needRedirect;

                    // On a horizontal or vertical start tile with no destDir, only a halted unit
                    // is redirected. When destDir is set, a heading equal to destDir is refused,
                    // and a flip is requested only while the path has at most two tiles.
                    if (back.isHorizontalKind(map) || back.isVerticalKind(map))
                    {
                        if (this.unit.destDir == -1)
                        {
                            if (this.unit.halted)
                                needRedirect = true;
                            else 
                                return false;
                        }
                        else
                        {
                            if (heading == this.unit.destDir)
                                return false;
                            needRedirect = this.path.size() <= 2;
                        }
                    }
                    else if (turnAround && this.unit.destDir == -1 && this.path.size() == 1)
                    {
                        // target lies behind the unit: step one tile ahead, then come back
                        if (back != this.pivot && (!(getGame() instanceof MatchStage) || this.unit.currentPiece != this.pivot))
                        {
                            BoardTile ahead = map.getNeighbour(back, this.unit.getFacing());

                            if (ahead.isEnabled() && !ahead.isCaptured() && canExtendPath() && getGame().findSlotFor(ahead) == null)
                            {
                                // When a recalculation is pending, target is simply pushed and
                                // back becomes the pivot.
                                if (this.recalcNeeded)
                                {
                                    pushPath(target);
                                    this.pivot = back;
                                    return true;
                                }

                                // The path becomes [back, ahead, back]. detectTurnAround then sees
                                // back twice around ahead and sets pivot to ahead, unless ahead is
                                // horizontal or vertical. In that case, with pivot cleared here,
                                // no move is sent. Target itself is not added in this step.
                                this.path.add(ahead);
                                this.path.add(back);
                                this.pivot = null;
                                this.nextDir = -1;
                                this.pendingDir = -1;
                                detectTurnAround();

                                if (this.pendingTurn)
                                {
                                    sendMove(this.pendingDir, this.pivot);
                                    this.pendingTurn = false;
                                }

                                return true;
                            }
                        }

                        return false;
                    }
                    else
                        needRedirect = false;

                    // Refuses when target cannot be reached from the current end, or when that end
                    // is the pivot.
                    if (!map.isReachable(getCurrentTile(), target) || getCurrentTile() == this.pivot)
                        return false;
                    
                    if (needRedirect)
                        this.unit.requestFlip();
                    
                    pushPath(target);
                    
                    return true;
                }
            }
        }
        else if (!getCurrentTile().isMarkedDone())
        {
            // Disabled target: first checks, without filtering, that some enabled tile lies near
            // it. It then recollects in forward mode and offers each candidate to handleEvent
            // until one is accepted. The list is cleared either way.
            this.candidates = collectNeighbors(target, false);
            
            if (!this.candidates.isEmpty())
            {
                this.candidates = collectNeighbors(target, true);

                for (int i = 0; i < this.candidates.size(); i++)
                    if (getGame().handleEvent(this.candidates.get(i)))
                    {
                        this.candidates.remove(i);
                        break;
                    }

                this.candidates.clear();
            }
        }
        
        return done;
    }

    /**
     * A stored nextDir is used once and resets both turn fields. Otherwise the path is scanned
     * from index 1, or from index 0 when the unit's current and anchor pieces resolve to the same
     * open tile, up to the second-to-last tile. The scan returns the heading from the first
     * horizontal or vertical tile it meets to the tile after it. For example, with [A, B, C] and a
     * start at 1, only B is checked. The result is -1 when no tile qualifies.
     */
    @Override
    public final int nextDirection(MovingPiece unit)
    {
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        int turn = -1;
        
        if (this.nextDir != -1)
        {
            turn = this.nextDir;
            this.nextDir = -1;
            this.pendingDir = -1;
        }
        else if (!this.path.isEmpty())
        {
            BoardTile start;
            int i = 1;
            
            if (map.findOpenTile(this.unit.currentPiece) == map.findOpenTile(this.unit.anchorPiece))
                i = 0;

            for (; i < this.path.size() - 1; i++)
            {
                start = this.path.get(i);
                
                if (this.recalcNeeded || start.isHorizontalKind(map) || start.isVerticalKind(map))
                {
                    turn = TileMap.quadrant(this.path.get(i + 1), start);
                    break;
                }
            }
        }
        
        if (this.recalcNeeded)
            this.recalcNeeded = false;
        
        return turn;
    }

    /**
     * The hint is queued on render layer 106 only for an interactive stage.
     */
    public final void playAlert()
    {
        if (getGame().interactive)
            RenderLayers.addDrawable(this.renderer, 106);
    }
    
    /**
     * A null unit is ignored. Once the stage has started, every other element with an overlay is
     * switched to colour index 3 and its marker is refreshed, and then this unit is switched too.
     */
    public final void lockTarget(Unit unit)
    {
        if (unit != null)
        {
            if (getGame().isStarted())
            {
                for (int i = 0; i < getGame().getElements().size(); i++)
                {
                    SelectionMarker marker = (SelectionMarker)getGame().getElements().get(i);
                    
                    if (marker.overlay != null && marker != this.unit)
                    {
                        marker.colorIndex = 3;
                        marker.refreshMarker(getGame().getElementMarkerSprite(), 33, 1, 1);
                    }
                }
            }
            
            this.unit.colorIndex = 3;
            this.unit.refreshMarker(getGame().getElementMarkerSprite(), 33, 1, 1);
            this.lockedTarget = unit;
        }
    }
    
    /**
     * Skips a tile equal to the current end or the tile before it, so a drag cannot bounce
     * straight back and forth. When isAllowedTile approves the tile, the unit is unhalted and the
     * stage's start hook runs before the append. If quest 30 has started, the pointer is also
     * activated and event 147 is dispatched.
     */
    public void pushPath(BoardTile tile)
    {
        if ((getCurrentTile() != tile) &&
            (this.path.size() < 2 || this.path.get(this.path.size() - 2) != tile))
        {
            if (isAllowedTile(tile))
            {
                this.unit.setHalted(false);

                if (QuestManager.getInstance().getQuestById(30).started)
                {
                    getGame().activatePointer();
                    QuestManager.getInstance().dispatchEvent(147, 0, 0, 0, 0);
                }
                getGame().onBeforeStart();
            }
            
            this.path.add(tile);
        }
    }
    
    public void updateView()
    {
        // Clears finished while a multi-tile path exists and the stage needs a refresh, so
        // movement continues.
        if (getGame().needsRefresh && this.path.size() > 1)
            getGame().finished = false;

        this.unit.mainLayer.node.getBoneBounds(this.tmpCoords, 0);

        float radius = GameConfig.edgeOffset;
        // Zeroes the second value of both points before transforming them with the unit's position
        // and rotation.
        this.tmpCoords[4] = this.tmpCoords[1] = 0.0F;
        TileMap map = CityManager.getInstance().currentCity.tileMap;
        GameWorld.findEntityAtScreen();
        BoardTile tapSlot = map.findOpenTile(map.getTile(GameWorld.tileX, GameWorld.tileY));
        BoardTile tile = map.findOpenTile(this.unit.currentPiece);
        
        System.arraycopy(this.tmpCoords, 0, this.viewCoords, 0, this.viewCoords.length);
        
        float scaleX = 1.0F;
        float scaleY = scaleX;
        int xFlip = BatchRenderer.applyTransform(this.unit.getX(), this.unit.getY(), scaleX, scaleY, this.unit.getRotationZ());
        BatchRenderer.transformVertices(this.viewCoords, 0, 3, 2);
        BatchRenderer.popTransforms(xFlip);
        
        GameWorld world = CityManager.getInstance().homeCity;
        TileMap layerMap = world.tileMap;
        
        this.visibleTiles.clear();

        BoardTile tileA;
        GameWorld.snapToTile((int)this.viewCoords[0], (int)this.viewCoords[1]);
        
        tileA = layerMap.findOpenTile(world.getTileAt(GameWorld.tileX, GameWorld.tileY));
        
        this.visibleTiles.add(tileA);
        
        BoardTile tileB;

        GameWorld.snapToTile((int)this.viewCoords[3], (int)this.viewCoords[4]);
        
        tileB = layerMap.findOpenTile(world.getTileAt(GameWorld.tileX, GameWorld.tileY));
        
        this.visibleTiles.add(tileB);
        
        // When the tapped tile is under neither point, the path is trimmed to end one tile after
        // the tapped tile. For example, [A, B, C, D] with the tap on B gives cutoff 1 and leaves
        // [A, B, C]. A tap outside the path gives cutoff -1 and leaves [A].
        if (!this.visibleTiles.contains(tapSlot))
        {
            int cutoff = this.path.indexOf(tapSlot);
            
            for (int i = 1; i < this.path.size(); i++)
            {
                // A tap on the pivot or the anchor piece returns without trimming. Because this
                // check sits inside the loop, it runs only when the path has two or more tiles.
                if (tapSlot == this.pivot || tapSlot == this.unit.anchorPiece)
                    return;
                
                if (this.path.get(i) == tapSlot)
                {
                    cutoff = i;
                    break;
                }
            }
            
            if (!this.reversing)
            {
                while (this.path.size() > cutoff + 2)
                {
                    int index = this.path.size() - 1;
                    
                    getGame().onCardTapped(this.path.get(index));
                    this.path.remove(index);
                }
            }
            
            return;
        }
        
        // Once no refresh is pending, the path restarts from the unit's tile and the turn state is
        // dropped, unless the unit stands on the pivot.
        if (!getGame().needsRefresh)
        {
            if (this.pivot != null && !(getGame() instanceof MatchStage))
                this.unit.settleOnBoard(CityManager.getInstance().currentCity);

            if (tile != this.pivot)
            {
                this.pivot = null;
                
                this.nextDir = -1;
                this.pendingDir = -1;
                this.path.clear();

                this.path.add(tile);
            }
        }
    }
    
    /**
     * Subclass hook; by default the step-ahead U-turn in tryMove is always allowed.
     */
    protected boolean canExtendPath()
    {
        return true;
    }
    
    /**
     * Subclass hook; by default pushPath restarts the unit only when it is halted.
     */
    protected boolean isAllowedTile(BoardTile tile)
    {
        return unit.halted;
    }

    /**
     * Drops every path tile before the unit's current tile, or clears the path when that tile is
     * not in it. For example, [A, B, C, D] with the unit on C becomes [C, D].
     */
    public final void refreshPath()
    {
        boolean stale = false;
        BoardTile slot = this.unit.scene.tileMap.findOpenTile(this.unit.currentPiece);
        
        int cutoff = -1;
        
        for (int i = 0; i < this.path.size(); i++)
        {
            if (this.path.get(i) == slot)
            {
                cutoff = i;
                break;
            }
        }
        
        if (cutoff != -1)
        {
            for (int i = 0; i < cutoff; i++)
                this.path.remove(0);
        }
        else
            this.path.clear();

        // Once the unit has left the pivot and no direction is pending, the pivot is cleared and
        // reversing ends.
        if (slot != this.pivot && this.pendingDir == -1)
        {
            this.pivot = null;
            
            if (this.reversing)
                this.reversing = false;
        }
        
        if (this.pivot == null)
            detectTurnAround();

        if (this.pendingTurn)
        {
            sendMove(pendingDir, pivot);
            this.pendingTurn = false;
        }
        
        if (this.path.isEmpty() == false)
        {
            // The hint is drawn as stale when this unit is not the stage's current entity.
            if (getGame() != null)
                stale = this.unit != getGame().getCurrentEntity();

            this.renderer.setItems(this.path, this.unit.getFacing(), stale);
        }
        else
            this.renderer.reset();

        GameStage stage = getGame();
        
        if (stage != null && !stage.finished)
            this.renderer.animating = true;
    }

    public final void resumeMovement()
    {
        getGame().finished = false;
    }
    
    /**
     * Expands each path tile into its map tile group, in path order, and returns a new array built
     * from the reused buffer.
     */
    public final BoardTile[] getPathTiles()
    {
        TileMap map = CityManager.getInstance().currentCity.tileMap;

        this.routeTiles.clear();

        for (int i = 0; i < this.path.size(); i++)
        {
            BoardTile[] stack = map.getTileGroup(this.path.get(i));
            
            for (int j = 0; j < stack.length; j++)
                this.routeTiles.add(stack[j]);
        }
        
        return this.routeTiles.toArray(new BoardTile[this.routeTiles.size()]);
    }
    
    /**
     * Every stage access goes through this cast of the unit's host to MatchController.
     */
    protected final MatchController getGame()
    {
        return (MatchController)this.unit.getHost();
    }

    public final void requestRedraw()
    {
        this.renderer.animating = true;
    }
    
    public final void reset()
    {
        this.path.clear();
        this.renderer.reset();
    }
    
    /**
     * Returns the last path tile, or the open tile under the unit when the path is empty.
     */
    public final BoardTile getCurrentTile()
    {
        TileMap map = CityManager.getInstance().currentCity.tileMap;

        return this.path.isEmpty() ?
                    map.findOpenTile(this.unit.currentPiece) :
                    this.path.get(this.path.size() - 1);
    }
    
    /**
     * With fewer than two path tiles, returns the neighbour behind the unit, opposite its facing.
     */
    public final BoardTile getPreviousTile()
    {
        TileMap map = CityManager.getInstance().currentCity.tileMap;

        return this.path.size() < 2 ? 
                    map.getNeighbour(map.findOpenTile(this.unit.currentPiece), 
                                     TileMap.opposite(this.unit.getFacing())) :
                    this.path.get(this.path.size() - 2);
    }
    
    /**
     * Seeds an empty path with the unit's open tile so that later steps have a start.
     */
    public final void ensureStart()
    {
        if (this.path.isEmpty())
        {
            TileMap map = CityManager.getInstance().currentCity.tileMap;
            
            this.path.add(map.findOpenTile(this.unit.currentPiece));
        }
    }
    
    /**
     * Returns true when any path tile has a slot according to findSlotFor, and false when there is
     * no stage.
     */
    public final boolean pathHasObstacle()
    {
        boolean found = false;
        
        for (int i = 0; i < this.path.size(); i++)
        {
            if (getGame() != null && getGame().findSlotFor(this.path.get(i)) != null)
            {
                found = true;
                break;
            }
        }
        
        return found;
    }
    
    public final boolean isLocked()
    {
        return this.lockedTarget != null;
    }
}
