/*
 * Runs a swipe mini-game on the city board. prepareElements takes a tile path from the tile map
 * renderer, marks ten rows along it as a track split into top, side and bottom bands, places
 * arrows on neighbouring tiles and queues maxCount TimedFade elements. startPlay registers the
 * track and border tiles and adds a hit-test overlay. A press on a side-band tile arms a swipe;
 * update watches the drag, and when it reaches the band chosen by leftDirection, startSwipe
 * launches one queued element toward leftPos or rightPos. The end of the hint arrow animation
 * re-enables input, an empty queue ends the stage, and reset undoes registration, overlay and
 * sprites.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.TimedFade;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;

/**
 * Also the listener for the hint arrow animation, so onAnimationEnd drives the step from one swipe
 * to the next.
 */
public final class SwipeGameMode extends GameStage
        implements AnimationListener
{
    /**
     * Midpoint of the middle path tile's group, set in prepareElements; start point of every
     * launched element and pivot of the arrow sprites. It is null before prepareElements and after
     * reset.
     */
    private Vec3 centerPos;
    /**
     * Landing centre used when leftDirection is false: the midpoint of lastTile's group.
     */
    private Vec3 rightPos;
    /**
     * Tiles that received arrows, added in pairs; a tile bordering several path tiles is added
     * once per such side, so it may appear more than once.
     */
    private ArrayList<BoardTile> borderTiles = new ArrayList();
    /**
     * Last three of the ten track rows, walked farthest along reverseDirection; the drag target
     * when leftDirection is true.
     */
    private ArrayList<BoardTile> bottomTiles = new ArrayList();
    /**
     * Arrows built by spawnArrow and pushed to render layer 79 on every refreshState.
     */
    private ArrayList<NodeRenderer> arrowSprites = new ArrayList();
    /**
     * Side index leading from firstTile to the second path tile; reverseDirection holds its
     * opposite.
     */
    private int swipeDirection;
    private int reverseDirection;
    /**
     * Set only when a press lands on a side-band tile; update clears it once the drag leaves the
     * side band, so each swipe must start there.
     */
    private boolean pressedOnTrack;
    /**
     * False from a launch until the hint arrow animation ends; both press and drag handling check
     * it.
     */
    private boolean swipeReady;
    /**
     * Hit-test widget over the track tiles on world layer 2, created in startPlay and removed in
     * reset.
     */
    private TileHitTester pathOverlay;
    private BoardTile firstTile;
    private BoardTile lastTile;
    /**
     * Chosen at random before each swipe: true means drag into bottomTiles and launch toward
     * leftPos, false means drag into topTiles and launch toward rightPos.
     */
    private boolean leftDirection;
    /**
     * Path returned by findMove; prepareElements reads index 1, so it needs at least two tiles.
     */
    private ArrayList<BoardTile> pathTiles = new ArrayList();
    /**
     * First three track rows, walked starting beside lastTile.
     */
    private ArrayList<BoardTile> topTiles = new ArrayList();
    /**
     * Middle four track rows, where a swipe has to begin.
     */
    private ArrayList<BoardTile> sideTiles = new ArrayList();
    private boolean unusedFlag = false;

    /**
     * Every tile of the three bands, registered with the world while playing.
     */
    private ArrayList<BoardTile> trackTiles = new ArrayList();

    private Vec3 leftPos;
    /**
     * Looping animation 47 placed at centerPos; released once the stage has ended and the last
     * hint arrow finishes.
     */
    private ScaledSprite dragSprite;
    /**
     * Looping animation 51 shown while the stage waits for a swipe.
     */
    private TransformedSprite swipeArrowSprite;
    /**
     * One-shot animation 55 shown after each launch; its end callback re-arms input.
     */
    private TransformedSprite hintArrowSprite;

    public SwipeGameMode(int id)
    {
        super(id);
        this.introAnimation = 70;
        this.hideOnExit = true;
    }

    /**
     * Builds one arrow near tile. The model comes from the first active building, searched
     * circularly from a random index, whose table value is non-negative. Rotation is the direction
     * angle for angleIndex tilted by up to 15 degrees either way, and corner picks a 32-unit
     * diagonal offset from the tile's coordinates.
     */
    private void spawnArrow(BoardTile tile, int angleIndex, int corner, GameWorld world) {
        NodeRenderer arrow = new NodeRenderer();
        int unitCount = world.buildings.size();
        int start = MathUtil.randomIntInRange(0, unitCount);
        int modelIndex = -1;
        boolean searching = true;
        int index = start;
        // Walk the units from a random start until one yields a valid model index
        while (searching)
        {
            Unit unit = (Unit)world.buildings.get(index);
            if (unit.isActive())
            {
                modelIndex = OdsTables.getIntValue(0, 88, unit.entityId);
                if (modelIndex >= 0)
                {
                    searching = false;
                    continue;
                }
            }
            index++;
            // Wrap to 0 past the end, and stop once the walk returns to start, so a list with no
            // match still ends the loop.
            if (index == unitCount)
                index = 0;
            if (index == start)
                searching = false;
        }
        // modelIndex is still -1 only when no unit matched; entry 0 is used in that case.
        arrow.setNode(ModelCache.getModel(OdsTables.getLowShort(5, 0, modelIndex == -1 ? 0 : modelIndex)));

        int jitter = MathUtil.randomIntInRange(0, 15);
        int angle = MovingPiece.directionAngles[angleIndex];

        // A coin flip picks the tilt's sign, e.g. angle 90 with jitter 10 gives 80 or 100.
        arrow.rotate((MathUtil.randomIntInRange(0, 2) != 0 ? -jitter : jitter) + angle);
        // Corner 0 offsets by (-32,-32), 1 by (+32,-32), 2 by (+32,+32), 3 by (-32,+32), all at
        // centerPos height; any other value leaves the position unset.
        switch (corner)
        {
        case 0:
            arrow.setPosition(tile.coords[2] - 32, tile.coords[3] - 32, this.centerPos.z);

            break;
        case 1:
            arrow.setPosition(tile.coords[2] + 32, tile.coords[3] - 32, this.centerPos.z);

            break;
        case 2:
            arrow.setPosition(tile.coords[2] + 32, tile.coords[3] + 32, this.centerPos.z);

            break;
        case 3:
            arrow.setPosition(tile.coords[2] - 32, tile.coords[3] + 32, this.centerPos.z);
        }
        this.arrowSprites.add(arrow);
    }

    /**
     * Adds tile only when it is non-null and isEmpty() returns false; the track builder passes
     * neighbour lookups that may be null.
     */
    private static void addTileIfFree(BoardTile tile, ArrayList<BoardTile> out) {
        if ((tile != null) && (!tile.isEmpty()))
            out.add(tile);
    }

    /**
     * Side 3 gives 270 for left and 90 for right; any other side gives 0 for left and 180 for
     * right.
     */
    private void setSwipeAnimAngle(TransformedSprite ts) {
        int angle = 0;
        if (swipeDirection == 3) {
            if (leftDirection) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (leftDirection) {
            angle = 0;
        } else {
            angle = 180;
        }
        ts.rotation = angle;
        String debugMessage = "ConfigSwipeAnimAngle angle = " + angle;
    }

    /**
     * Creates the swipe arrow only if none exists, so repeated calls don't stack sprites; the
     * angle is fixed at creation, so leftDirection must already be chosen.
     */
    private void showSwipeArrow() {
        if (this.swipeArrowSprite == null) {
            this.swipeArrowSprite = SpritePool.obtainTransformed();
            this.swipeArrowSprite.setData(SpriteLoader.getSprite(8));
            this.swipeArrowSprite.play(51, -1);
            this.swipeArrowSprite.setTint(0, 255, 255);
            this.swipeArrowSprite.setScale(1.0F);
            this.swipeArrowSprite.setPivot(this.centerPos.x, this.centerPos.y, this.centerPos.z);
            setSwipeAnimAngle(this.swipeArrowSprite);
        }
    }

    /**
     * Clearing the field lets showSwipeArrow create a fresh sprite for the next swipe.
     */
    private void removeSwipeArrow() {
        if (this.swipeArrowSprite != null) {
            SpritePool.releaseTransformed(this.swipeArrowSprite);
            this.swipeArrowSprite = null;
        }
    }

    /**
     * Returns true only if an arrow was present; onAnimationEnd relies on this so a callback
     * arriving after the arrow is dropped does nothing.
     */
    private boolean removeHintArrow() {
        boolean ret = false;
        if (this.hintArrowSprite != null) {
            this.hintArrowSprite.setListener(null);
            this.hintArrowSprite = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Fifty-fifty choice of the side for the next swipe.
     */
    private void chooseRandomDirection() {
        this.leftDirection = (MathUtil.randomIntInRange(0, 2) == 0);
        String debugMessage = "ChangeDirectionToSwipe m_isLeftDirectionNow = " + this.leftDirection;
    }

    /**
     * Launches the next queued element along an arc: direction and target follow leftDirection,
     * the end point is moved by a random offset of at most 50 on each axis, and the control point
     * sits midway at height 450. It then swaps the waiting swipe arrow for a one-shot hint arrow,
     * blocks input, picks the next side, updates the hint count and ends the stage when the queue
     * is empty.
     */
    private void startSwipe() {
        // The queue is non-empty here: isPressed only arms pressedOnTrack while elements remain.
        TimedFade fade = (TimedFade)pollQueue();
        Vec3 target;
        if (this.leftDirection) {
            target = this.leftPos;
            fade.alternateIcons = true;
            fade.setDirection(this.swipeDirection);
        } else {
            target = this.rightPos;
            fade.alternateIcons = false;
            fade.setDirection(this.reverseDirection);
        }
        
        CityManager.getInstance().currentCity.addEntity(fade);
        Vec3 origin = this.centerPos;
        fade.setPosition(origin.x, origin.y, origin.z);
        fade.start.set(origin.x, origin.y, origin.z);
        int offsetX = MathUtil.randomIntInRange(0, 50);
        int offsetY = MathUtil.randomIntInRange(0, 50);
        // Each offset gets a random sign, e.g. offsets 20 and 35 can end at target.x - 20 and
        // target.y + 35.
        int randX = (MathUtil.randomIntInRange(0, 2) == 0 ? 1 : -1) * offsetX;
        int randY = (MathUtil.randomIntInRange(0, 2) == 0 ? 1 : -1) * offsetY;
        fade.end.set(randX + target.x, randY + target.y, target.z);
        
            float midX = (fade.start.x + fade.end.x) / 2.0F;
            float midY = (fade.start.y + fade.end.y) / 2.0F;
            float midZ = 450.0F;
            fade.control.set(midX, midY, midZ);
        
        fade.moving = true;
        fade.elapsed = 0;
        // Moves the element's position to the end point over its duration.
        GeomUtil.startTweenPoints(fade.position, new Vec2(fade.end.x, fade.end.y), 0, fade.duration, 0.0F, null);

        addElement(fade);
        SoundManager.playSound(96, GLLib.getScreenWidth() >> 1);
        removeSwipeArrow();
        // The hint arrow is created before the side changes, so it points along the swipe just
        // made; its end calls onAnimationEnd.
        if (this.hintArrowSprite == null) {
            this.hintArrowSprite = SpritePool.obtainTransformed();
            this.hintArrowSprite.setData(SpriteLoader.getSprite(8));
            this.hintArrowSprite.play(55, 1);
            this.hintArrowSprite.setTint(0, 255, 255);
            this.hintArrowSprite.setScale(1.0F);
            this.hintArrowSprite.setPivot(this.centerPos.x, this.centerPos.y, this.centerPos.z);
            this.hintArrowSprite.setListener(this);
            setSwipeAnimAngle(this.hintArrowSprite);
        }
        // Input stays off until the hint arrow animation ends.
        this.swipeReady = false;
        // The swipe arrow made in onAnimationEnd is created after this, so it shows the new side.
        chooseRandomDirection();
        showHint();
        // With the last element launched the stage waits; onElementAdded declares the win once
        // annotations are empty.
        if (getQueueSize() == 0) {
            markEnded();
            setWaiting(true);
            GameHudScene.getInstance().showWarning();
        }
    }

    private void removeDragSprite() {
        if (this.dragSprite != null) {
            SpritePool.releaseScaled(this.dragSprite);
            this.dragSprite = null;
        }
    }

    /**
     * Follows a held press that began in the side band; the tile under the latest move position
     * decides the outcome.
     */
    @Override
    public final void update(int elapsedMS) {
        super.update(elapsedMS);
        if ((isPlaying()) && (this.swipeReady)) {
            if ((this.pressedOnTrack) && (PointerInput.isPointerHeldDown(PointerInput.activePointer))) {
                BoardTile tile = GameWorld.findTileAt(InputManager.getPrevMoveX(), InputManager.getPrevMoveY());
                if (this.trackTiles.contains(tile)) {
                    // Still inside the side band, the drag is in progress, so returning here keeps
                    // pressedOnTrack set.
                    if (this.sideTiles.contains(tile)) {
                        return;
                    }
                    // The drag must reach the band matching leftDirection; the other band, or any
                    // tile off the track, falls through and disarms the press.
                    if (this.leftDirection) {
                        if (this.bottomTiles.contains(tile)) {
                            startSwipe();
                        }
                    } else if (this.topTiles.contains(tile)) {
                        startSwipe();
                    }
                }
            }
            // Reached when the pointer is up, the press began off the side band, or the drag left
            // it, so a new press is needed.
            this.pressedOnTrack = false;
        }
    }

    /**
     * Removes each element reported here from the current world; once the stage has ended and the
     * world has no annotations left, it enters EVENT_WON and resets.
     */
    @Override
    public final void onElementAdded(GameEntity ent) {
        GameWorld world = CityManager.getInstance().currentCity;
        world.removeEntity(ent);
        if (isEnded()) {
            if (world.annotations.isEmpty()) {
                enterPhase(EVENT_WON, true);
                reset(CityManager.getInstance().currentCity);
            }
        }
    }

    /**
     * Undoes prepareElements and startPlay. Tiles are unregistered before the lists are cleared,
     * since those lists are the only record of what was registered. Positions become null, so
     * getFocusPoint must not run until prepareElements sets them again.
     */
    @Override
    public final void reset(GameWorld world) {
        int trackCount = this.trackTiles.size();
        for (int k = 0; k < trackCount; k++)
            this.trackTiles.get(k).setRegistered(world, false);
        int borderCount = this.borderTiles.size();
        for (int k = 0; k < borderCount; k++)
            this.borderTiles.get(k).setRegistered(world, false);
        this.pathTiles.clear();
        this.trackTiles.clear();
        this.arrowSprites.clear();
        this.borderTiles.clear();
        this.bottomTiles.clear();
        this.topTiles.clear();
        this.sideTiles.clear();
        this.firstTile = null;
        this.lastTile = null;
        this.centerPos = null;
        this.leftPos = null;
        this.rightPos = null;
        removeDragSprite();
        removeSwipeArrow();
        // Dropping the listener keeps a pending animation end from re-enabling input after reset.
        removeHintArrow();
        this.pressedOnTrack = false;
        world.removeWidgetFromLayer(this.pathOverlay, 2);
        world.annotations.clear();
        this.pathOverlay = null;
        BaseSkill.flushPending();
        super.reset(world);
    }

    /**
     * Only the hint arrow registers this listener. When the stage has ended the drag sprite goes;
     * otherwise the swipe arrow returns and input is enabled again.
     */
    @Override
    public final void onAnimationEnd(AnimationPlayer player, int event) {
        if (removeHintArrow())
            if (isEnded())
            {
                removeDragSprite();
            }
            else
            {
                showSwipeArrow();
                this.swipeReady = true;
            }
    }

    /**
     * Arms input and sets the element count to getScaleX truncated, e.g. 3.7 gives 3;
     * applyStepElements enqueues that many.
     */
    @Override
    protected final void initLayout()
    {
        super.initLayout();
        this.pressedOnTrack = false;
        this.swipeReady = true;
        this.maxCount = ((int)getScaleX());
    }

    @Override
    public final boolean hasElements() {
        return getQueueSize() != 0;
    }

    /**
     * Builds a new vector each call; valid only between prepareElements and reset.
     */
    @Override
    public final Vector3 getFocusPoint() {
        return new Vector3(this.centerPos.x, this.centerPos.y, this.centerPos.z);
    }

    /**
     * Re-submits every arrow to layer 79; the list is left as is, so arrows keep showing until
     * reset clears it.
     */
    @Override
    public final void refreshState() {
        int size = arrowSprites.size();
        for (int i = 0; i < size; i++)
            RenderLayers.addDrawable(arrowSprites.get(i), 79);
    }

    @Override
    public final boolean isEnded() {
        return getQueueSize() == 0;
    }

    /**
     * If the stage is not interactive, the current accident is resolved first. A swipe is armed
     * only while elements remain and input is enabled, and only when the press lands on a
     * side-band tile. It always returns true.
     */
    @Override
    public final boolean isPressed() {
        this.pressedOnTrack = false;
        if (!interactive) {
            AccidentManager.getInstance().resolveCurrent();
        }
        if ((getQueueSize() != 0) && (this.swipeReady)) {
            BoardTile tile = GameWorld.findTileAt(InputManager.getPrevPressX(), InputManager.getPrevPressY());
            this.pressedOnTrack = this.sideTiles.contains(tile);
            String debugMessage = "OnPress -> " + this.pressedOnTrack;
        }
        return true;
    }

    @Override
    public final boolean isReleased() {
        return true;
    }

    /**
     * A hold event disarms any pending swipe.
     */
    @Override
    public final boolean isHeld() {
        this.pressedOnTrack = false;
        return true;
    }

    /**
     * Sets the two landing points by averaging entries 0 and 3 of the tile groups of firstTile and
     * lastTile, taking both heights from firstTile's group, then enqueues maxCount new elements at
     * centerPos. It needs firstTile, lastTile and centerPos set, so prepareElements calls it last.
     */
    @Override
    protected final void applyStepElements() {
        TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
        BoardTile[] group = tileMap.getTileGroup(this.firstTile);
        float midX = (group[0].coords[2] + group[3].coords[2]) / 2;
        float midY = (group[0].coords[3] + group[3].coords[3]) / 2;
        this.leftPos = new Vec3(midX, midY, group[0].coords[5]);
        BoardTile[] lastGroup = tileMap.getTileGroup(this.lastTile);
        midX = (lastGroup[0].coords[2] + lastGroup[3].coords[2]) / 2;
        midY = (lastGroup[0].coords[3] + lastGroup[3].coords[3]) / 2;
        // The height is taken from the first tile's group
        this.rightPos = new Vec3(midX, midY, group[0].coords[5]);
        for (int i = 0; i < this.maxCount; i++) {
            TimedFade rect = new TimedFade();
            rect.setPosition(this.centerPos.x, this.centerPos.y, this.centerPos.z);
            enqueue(rect);
        }
    }

    /**
     * If the base stage won't start, the partly built path, track, arrows and sprites are
     * discarded. Otherwise the track tiles go to a new overlay and to BaseSkill.queueAllTargets,
     * and both track and border tiles are registered with the city.
     */
    @Override
    public final boolean startPlay() {
        boolean result;
        if (!super.startPlay()) {
            pathTiles.clear();
            this.trackTiles.clear();
            arrowSprites.clear();
            removeDragSprite();
            removeSwipeArrow();
            result = false;
        } else {
            this.pathOverlay = new TileHitTester(this);
            this.pathOverlay.tiles.addAll(this.trackTiles);

            // Bounds are computed after the tiles are added, so they span the whole track.
            this.pathOverlay.updateBounds();

            GameWorld currentCity = CityManager.getInstance().currentCity;
            currentCity.addWidgetToLayer(this.pathOverlay, 2, true);
            BaseSkill.queueAllTargets(this.trackTiles);
            for (int i = 0; i < this.trackTiles.size(); i++) {
                BoardTile tile = this.trackTiles.get(i);
                tile.setRegistered(currentCity, true);
            }
            for (int j = 0; j < borderTiles.size(); j++) {
                BoardTile tile = this.borderTiles.get(j);
                tile.setRegistered(currentCity, true);
            }
            showHint();
            result = true;
        }
        return result;
    }

    /**
     * Builds the whole layout from a path found by the tile map renderer; when none is found it
     * returns with nothing set.
     */
    @Override
    protected final void prepareElements() {
        GameWorld city = CityManager.getInstance().currentCity;
        TileMap tileMap = city.tileMap;
        if (!tileMap.renderer.findMove(this.pathTiles, 5, false))
            return;
        int width = this.pathTiles.size();
        this.firstTile = this.pathTiles.get(0);
        this.lastTile = this.pathTiles.get(width - 1);
        // The middle path tile sets centerPos, e.g. index 2 for a path of 5.
        BoardTile[] group = tileMap.getTileGroup(this.pathTiles.get(width / 2));
        float x = (group[0].coords[2] + group[3].coords[2]) / 2;
        float y = (group[0].coords[3] + group[3].coords[3]) / 2;
        this.centerPos = new Vec3(x, y, group[0].coords[5]);
        // The side of firstTile that holds the second path tile gives the swipe axis.
        BoardTile tile1 = this.pathTiles.get(1);
        for (int i = 0; i < 4; i++) {
            int dir = GameConfig.sideIndices[i];
            BoardTile tile2 = tileMap.getTileAround(this.firstTile, dir);
            if (tile2 == tile1) {
                this.swipeDirection = dir;
                this.reverseDirection = TileMap.opposite(this.swipeDirection);
                break;
            }
        }
        int sideA;
        int sideB;
        BoardTile cursor;
        BoardTile innerRow;
        // Track walk starts at lastTile: reverseDirection 1 uses sides 2 and 0 with cursor on
        // lastTile; other sides use 3 and 1 with cursor shifted by side 0. innerRow runs beside
        // cursor.
        if (this.reverseDirection == 1) {
            sideA = 2;
            sideB = 0;
            cursor = this.lastTile;
            innerRow = tileMap.getDirectionalTile(this.lastTile, 0);
        } else {
            sideA = 3;
            sideB = 1;
            cursor = tileMap.getDirectionalTile(this.lastTile, 0);
            innerRow = tileMap.getDirectionalTile(cursor, 1);
        }
        ArrayList<BoardTile> out = null;
        // Ten rows stepping along reverseDirection: rows 0-2 go to topTiles, 3-6 to sideTiles, 7-9
        // to bottomTiles, and every added tile also to trackTiles. Each row holds up to four
        // tiles: outerA beside cursor, cursor, innerRow, and outerB beside innerRow.
        for (int i = 0; i < 10; i++) {
            BoardTile outerA = tileMap.getDirectionalTile(cursor, sideA);
            BoardTile outerB = tileMap.getDirectionalTile(innerRow, sideB);
            if (i < 3)
                out = this.topTiles;
            else if (i < 7)
                out = this.sideTiles;
            else if (i < 10) {
                out = this.bottomTiles;
            }
            addTileIfFree(outerA, out);
            addTileIfFree(cursor, out);
            addTileIfFree(innerRow, out);
            addTileIfFree(outerB, out);
            addTileIfFree(outerA, this.trackTiles);
            addTileIfFree(cursor, this.trackTiles);
            addTileIfFree(innerRow, this.trackTiles);
            addTileIfFree(outerB, this.trackTiles);
            cursor = tileMap.getDirectionalTile(cursor, this.reverseDirection);
            innerRow = tileMap.getDirectionalTile(innerRow, this.reverseDirection);
        }
        // Place arrows on the free tiles bordering the path
        tileMap = city.tileMap;
        width = this.pathTiles.size();
        for (int i = 0; i < width; i++) {
            BoardTile pathBase = this.pathTiles.get(i);
            for (int sideIndex = 0; sideIndex < 4; sideIndex++) {
                int direction = GameConfig.sideIndices[sideIndex];
                BoardTile neighbor = tileMap.getTileAround(pathBase, direction);
                // A neighbour qualifies when it is off the path, not empty and enabled. Sides 2
                // and 3 first shift it by side 0 or 1, and each qualifying side yields two arrow
                // tiles with angle indices 1 and 3 or 0 and 2.
                if ((!this.pathTiles.contains(neighbor)) && (!neighbor.isEmpty()) && (neighbor.isEnabled())) {
                    TileMap tm = city.tileMap;
                    BoardTile second;
                    switch (direction) {
                    case 0:
                        spawnArrow(neighbor, 1, direction, city);
                        second = tm.getDirectionalTile(neighbor, 1);
                        spawnArrow(second, 3, direction, city);

                        break;
                    case 1:
                        spawnArrow(neighbor, 0, direction, city);
                        second = tm.getDirectionalTile(neighbor, 0);
                        spawnArrow(second, 2, direction, city);

                        break;
                    case 2:
                        neighbor = tm.getDirectionalTile(neighbor, 0);
                        spawnArrow(neighbor, 1, direction, city);
                        second = tm.getDirectionalTile(neighbor, 1);
                        spawnArrow(second, 3, direction, city);

                        break;
                    case 3:
                        neighbor = tm.getDirectionalTile(neighbor, 1);
                        spawnArrow(neighbor, 0, direction, city);
                        second = tm.getDirectionalTile(neighbor, 0);
                        spawnArrow(second, 2, direction, city);

                        break;
                    default:
                        neighbor = null;
                        second = null;
                        break;
                    }
                    // No duplicate check: a tile gets arrows and an entry once per path tile it
                    // borders.
                    this.borderTiles.add(neighbor);
                    this.borderTiles.add(second);
                }
            }
        }
        // Elements are enqueued only after centerPos, firstTile and lastTile are set.
        applyStepElements();
        // The side is chosen before showSwipeArrow so the first arrow points the right way.
        chooseRandomDirection();
        if (this.dragSprite == null) {
            this.dragSprite = SpritePool.obtainScaled();
            this.dragSprite.setData(SpriteLoader.getSprite(8));
            this.dragSprite.play(47, -1);
            this.dragSprite.setScale(1.0F);
            AnimationPlayer player = this.dragSprite;
            // Sprite coordinates are ints, so centerPos is truncated here.
            player.x = (int)this.centerPos.x;
            player.y = (int)this.centerPos.y;
            player.z = (int)this.centerPos.z;
        }
        showSwipeArrow();
    }

    /**
     * Reports launched versus total, e.g. maxCount 5 with 3 still queued shows 2 of 5.
     */
    @Override
    public final void showHint() {
        setHintCount(this.maxCount - getQueueSize(), this.maxCount);
        super.showHint();
    }
}
