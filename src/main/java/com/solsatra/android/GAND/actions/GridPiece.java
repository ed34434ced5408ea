/*
 * Moves a model piece across the home city's tile map along four headings. moveTween carries
 * position towards targetPosition, and turnTween carries angleFrom towards angleTo. select copies
 * those values to the entity each frame and, when neither a turn nor a hop runs, hops over blocked
 * tiles ahead or turns away from another piece on the next tile. onComplete chains the next walk
 * or turn as each tween ends, and a hop that lands on another piece's tile collects both. A tap
 * reaches claimReward through isHeld. Host elements are cast to GridPiece, so the host must hold
 * only pieces.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class GridPiece extends BaseSkill {
    /**
     * Heading angle for each direction index 0 to 3; a turn between two entries lasts 10 per
     * degree of difference, so 45 to 315 takes 2700.
     */
    private static int[] ANGLES = {45, 135, 225, 315};
    /**
     * Scratch list refilled before each random pick.
     */
    private ArrayList<BoardTile> reachableTiles = new ArrayList<BoardTile>();
    /**
     * Filled only on the reversal path in select; entry i is the direction of reachableTiles entry
     * i.
     */
    private ArrayList<Integer> reachableDirs = new ArrayList<Integer>();
    private BoardTile targetTile;
    private int moveDirection;
    public Tween moveTween;
    public Tween turnTween;
    private Vec3 position = new Vec3();
    private Vec3 targetPosition = new Vec3();
    /**
     * One-element arrays so the turn tween can write into them; angleFrom[0] is the rotation
     * applied every frame.
     */
    private float[] angleFrom = new float[1];
    private float[] angleTo = new float[1];
    /**
     * Tiles from the current tile to targetTile; a walk lasts stepCount × 2500 and a hop lasts
     * stepCount × 200.
     */
    private int stepCount;
    private int moveDuration;
    /**
     * True only during a hop; it lifts the piece in an arc and makes onComplete carry on in the
     * same heading.
     */
    private boolean moving = false;
    public boolean halted;

    public GridPiece() {
        super(7);
        this.clampEnabled = false;
        this.mainLayer = new NodeRenderer();
        this.mainLayer.nodeIndex = -1;
        this.mainLayer.setNode(ModelCache.getModel(239));
        this.mainLayer.node.setScale(2.0f, 2.0f, 2.0f);
        // Four slots, filled by setTargets.
        this.targets = new BoardTile[4];
    }

    @Override
    public final boolean isHeld() {
        // Collection is tried only on a tap; otherwise the piece is not held.
        if (InputManager.isTapped()) {
            return this.claimReward();
        }
        return false;
    }

    /**
     * Only active pieces can be collected, and isTarget decides. On success both tweens are
     * abandoned, so no onComplete restarts movement.
     */
    private boolean claimReward() {
        if (this.isActive()) {
            // The host's current state decides whether this piece counts.
            boolean claimed = this.getHost().currentState.isTarget(this);
            if (claimed) {
                // The sound and the collect effect play only on success; the effect appears 10
                // above the piece.
                SoundManager.playSound(67, GLLib.getScreenWidth() >> 1);
                TransformedSprite effect = SpritePool.obtainSprite();
                effect.setSprite(SpriteLoader.getSprite(8));
                effect.setAnimation(38, 1);
                int cx = (int)this.getX();
                int cy = (int)this.getY();
                int cz = (int)this.getZ();
                effect.x = cx;
                effect.y = cy;
                effect.z = cz + 10;
                this.removeGlow();
                // Clearing running and the reference stops each tween and lets isTurning report
                // false.
                if (this.moveTween != null) {
                    this.moveTween.running = false;
                    this.moveTween = null;
                }
                if (this.turnTween != null) {
                    this.turnTween.running = false;
                    this.turnTween = null;
                }
                this.moving = false;
            }
            return claimed;
        }
        return false;
    }

    @Override
    public final void select(int deltaMs) {
        // While halted is set, neither the position, the spin nor the animations advance.
        if (!this.halted) {
        super.select(deltaMs);
        this.mainLayer.updateAnimations(deltaMs);
        TileMap homeMap = CityManager.getInstance().homeCity.tileMap;
        BoardTile originTile = this.currentTile();
        // The tile one step ahead in the current heading; the decisions below compare against it.
        BoardTile nextTile = homeMap.getTileAround(originTile, this.moveDirection);
        float height = this.position.z;
        // jump arc while hopping over blocked tiles
        if (this.moving) {
            if (this.moveTween != null) {
                // The lift follows half a sine over the hop: 0 at both ends and 600 at the
                // midpoint, where movePct is 0.5.
                float movePct = this.moveTween.elapsed / this.moveDuration;
                height += MathUtil.sin(movePct * MathUtil.piApprox) * 600.0f;
            }
        }
        // position and angleFrom are the values the tweens were started on, and they reach the
        // entity only through these calls.
        this.setPosition(this.position.x, this.position.y, height);
        this.setRotationZ(this.angleFrom[0]);
        // No new decision is made while a turn or a hop is in progress.
        if (this.isTurning() || this.moving) {
            return;
        }
        // A blocked tile ahead (marked done or captured) starts a hop only when a random pick
        // among several active neighbours equals it; otherwise the method returns and the draw
        // repeats next frame. With at most one active neighbour, the hop starts at once.
        if (nextTile.isMarkedDone() || nextTile.isCaptured()) {
            this.reachableTiles.clear();
            for (int i = 0; i < 4; ++i) {
                BoardTile t = homeMap.getTileAround(originTile, i);
                if (t == null || !t.isActive()) continue;
                this.reachableTiles.add(t);
            }
            if (this.reachableTiles.size() > 1) {
                int idx = MathUtil.randomIntInRange(0, this.reachableTiles.size());
                if (this.reachableTiles.get(idx) != nextTile) {
                    return;
                }
            }
            // Any walk or turn in progress is abandoned in favour of the hop.
            if (this.moveTween != null) {
                this.moveTween.running = false;
                this.moveTween = null;
            }
            if (this.turnTween != null) {
                this.turnTween.running = false;
                this.turnTween = null;
            }
            this.targetTile = nextTile;
            this.stepCount = 1;
            // The hop clears every consecutive blocked tile in the heading: with two blocked tiles
            // and then an open one, stepCount is 3 and the hop lasts 600.
            while (this.targetTile.isMarkedDone() || this.targetTile.isCaptured()) {
                this.targetTile = homeMap.getTileAround(this.targetTile, this.moveDirection);
                ++this.stepCount;
            }
            this.syncTargetPosition();
            this.moveDuration = this.stepCount * 200;
            this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.moveDuration, 0.0f, this);
            this.moving = true;
        } else {
            // With the way ahead open, the piece checks whether another piece stands on the next
            // tile.
            int gridPiece = this.getHost().getElements().size();
            for (int i = 0; i < gridPiece; ++i) {
                GridPiece tile = (GridPiece)this.getHost().getElements().get(i);
                // Once a turn has started, the remaining pieces are skipped for this frame.
                if (tile == this || this.isTurning()) continue;
                if (nextTile == tile.currentTile()) {
                    if (this.moveTween != null) {
                        this.moveTween.running = false;
                        this.moveTween = null;
                    }
                    // The first choice is to reverse.
                    int dir = TileMap.opposite(this.moveDirection);
                    this.targetTile = homeMap.getTileAround(originTile, dir);
                    this.stepCount = 1;
                    // If the reverse tile is not enabled, a random active neighbour and its
                    // direction are used instead; with no active neighbour, the piece keeps its
                    // own tile as the target.
                    if (!this.targetTile.isEnabled()) {
                        this.reachableTiles.clear();
                        this.reachableDirs.clear();
                        for (int j = 0; j < 4; ++j) {
                            BoardTile t = homeMap.getTileAround(originTile, j);
                            if (t == null || !t.isActive()) continue;
                            this.reachableTiles.add(t);
                            this.reachableDirs.add(j);
                        }
                        if (!this.reachableTiles.isEmpty()) {
                            int idx = MathUtil.randomIntInRange(0, this.reachableTiles.size());
                            this.targetTile = this.reachableTiles.get(idx);
                            dir = this.reachableDirs.get(idx);
                            this.stepCount = 1;
                            // The walk extends past each matchable tile in the chosen direction,
                            // counting each one in stepCount.
                            while (this.targetTile.isMatchable()) {
                                this.targetTile = homeMap.getTileAround(this.targetTile, dir);
                                ++this.stepCount;
                            }
                        } else {
                            this.targetTile = originTile;
                        }
                    } else {
                        while (this.targetTile.isMatchable()) {
                            this.targetTile = homeMap.getTileAround(this.targetTile, dir);
                            ++this.stepCount;
                        }
                    }
                    this.syncTargetPosition();
                    // The turn runs from the old heading's angle to the new one, for example 45 to
                    // 225 gives a delta of 180 and a turn of 1800. When the two angles match, no
                    // turn is started.
                    this.angleFrom[0] = ANGLES[this.moveDirection];
                    this.moveDirection = dir;
                    this.angleTo[0] = ANGLES[this.moveDirection];
                    int angleDelta = (int)Math.abs(this.angleTo[0] - this.angleFrom[0]);
                    if (angleDelta <= 0) continue;
                    this.turnTween = GeomUtil.startTweenObjects(this.angleFrom, this.angleTo, 3, 0, angleDelta * 10, 0.0f, this);
                    continue;
                }
            }
            // When neither tween is running, for example after a reversal that needed no turn, a
            // walk starts towards the current targetPosition.
            if (this.turnTween == null && this.moveTween == null) {
                this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.stepCount * 2500, 0.0f, this);
            }
        }
        }
    }

    @Override
    public final void onComplete(Tween source) {
        int dir;
        int i;
        TileMap homeMap = CityManager.getInstance().homeCity.tileMap;
        // The finished moveTween is cleared before anything new starts, so the null checks in
        // select treat it as done.
        if (source == this.moveTween) {
            this.moveTween = null;
            BoardTile originTile = this.currentTile();
            // After a hop the piece keeps its heading: the next enabled tile and any matchable
            // tiles behind it become the target, or the piece stays put if that tile is not
            // enabled. A walk at 2500 per step then begins.
            if (this.moving) {
                this.moving = false;
                this.targetTile = homeMap.getTileAround(originTile, this.moveDirection);
                this.stepCount = 1;
                if (this.targetTile.isEnabled()) {
                    while (this.targetTile.isMatchable()) {
                        this.targetTile = homeMap.getTileAround(this.targetTile, this.moveDirection);
                        ++this.stepCount;
                    }
                } else {
                    this.targetTile = originTile;
                }
                this.syncTargetPosition();
                this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.stepCount * 2500, 0.0f, this);
                // landing on another piece collects both
                boolean shared = false;
                for (i = this.getHost().getElements().size() - 1; i >= 0; --i) {
                    GridPiece tile = (GridPiece)this.getHost().getElements().get(i);
                    BoardTile theirTile = tile.currentTile();
                    if (tile == this || originTile != theirTile) continue;
                    tile.claimReward();
                    shared = true;
                }
                if (shared) {
                    this.claimReward();
                }
            } else if (!this.targetTile.isMatchable()) {
                this.reachableTiles.clear();
                for (int side = 0; side < 4; ++side) {
                    BoardTile t = homeMap.getTileAround(originTile, side);
                    if (t == null || !t.isActive() || t.isMarkedDone() || t.isCaptured()) continue;
                    this.reachableTiles.add(t);
                }
                if (this.reachableTiles.isEmpty()) {
                    // With no such neighbour, the last turn is rerun with unchanged angles, and
                    // its completion starts a walk to the unchanged targetPosition.
                    this.turnTween = GeomUtil.startTweenObjects(this.angleFrom, this.angleTo, 3, 0, Math.abs(this.angleTo[0] - this.angleFrom[0]) * 10.0f, 0.0f, this);
                    return;
                }
                int idx = MathUtil.randomIntInRange(0, this.reachableTiles.size());
                this.targetTile = this.reachableTiles.get(idx);
                this.stepCount = 1;
                // The new heading comes from where the chosen tile lies relative to the current
                // one.
                dir = TileMap.quadrant(this.targetTile, originTile);
                while (this.targetTile.isMatchable() && !this.targetTile.isMarkedDone() && !this.targetTile.isCaptured()) {
                    this.targetTile = homeMap.getTileAround(this.targetTile, dir);
                    ++this.stepCount;
                }
                this.syncTargetPosition();
                // If the heading is unchanged, the walk starts at once; otherwise the piece turns
                // first, and the turnTween completion starts the walk.
                if (this.moveDirection == dir) {
                    this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.stepCount * 2500, 0.0f, this);
                    return;
                }
                this.angleFrom[0] = ANGLES[this.moveDirection];
                this.moveDirection = dir;
                this.angleTo[0] = ANGLES[this.moveDirection];
                this.turnTween = GeomUtil.startTweenObjects(this.angleFrom, this.angleTo, 3, 0, Math.abs(this.angleTo[0] - this.angleFrom[0]) * 10.0f, 0.0f, this);
            } else {
                // If the target is still matchable, no tween is started here.
                return;
            }
        } else if (source == this.turnTween) {
            // A finished turn leads into a walk to the target prepared when the turn began.
            this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.stepCount * 2500, 0.0f, this);
            this.turnTween = null;
        }
    }

    @Override
    public final void setTargets(BoardTile[] nodes) {
        // nodes needs at least four entries; only targets[0] sets the spawn point.
        this.targets[0] = nodes[0];
        this.targets[1] = nodes[1];
        this.targets[2] = nodes[2];
        this.targets[3] = nodes[3];
        // The spawn point uses the same offset as syncTargetPosition, 64 added to coords[3], so
        // the start and later targets line up.
        float spawnX = (float)this.targets[0].coords[2];
        float spawnY = (float)(this.targets[0].coords[3] + 64);
        float spawnZ = (float)this.targets[0].coords[5];
        this.setPosition(spawnX, spawnY, spawnZ);
        // position is set as well because select and the tweens work from it.
        this.position.set(spawnX, spawnY, spawnZ);
        this.reachableTiles.clear();
        TileMap homeMap = CityManager.getInstance().homeCity.tileMap;
        // The first heading comes from a random active neighbour of the open tile found from
        // targets[0]; with none, no walk is started here.
        BoardTile anchor = homeMap.findOpenTile(this.targets[0]);
        for (int i = 0; i < 4; ++i) {
            BoardTile t = homeMap.getTileAround(anchor, i);
            if (t == null || !t.isActive()) continue;
            this.reachableTiles.add(t);
        }
        if (!this.reachableTiles.isEmpty()) {
            int idx = MathUtil.randomIntInRange(0, this.reachableTiles.size());
            this.targetTile = this.reachableTiles.get(idx);
            this.stepCount = 1;
            int dir = TileMap.quadrant(this.targetTile, anchor);
            while (this.targetTile.isMatchable()) {
                this.targetTile = homeMap.getTileAround(this.targetTile, dir);
                ++this.stepCount;
            }
            this.moveDirection = dir;
            this.angleFrom[0] = ANGLES[this.moveDirection];
            this.setRotationZ(this.angleFrom[0]);
            this.syncTargetPosition();
            this.moveTween = GeomUtil.startTweenCallback(this.position, this.targetPosition, 0, this.stepCount * 2500, 0.0f, this);
        }
    }

    public final BoardTile currentTile() {
        TileMap homeMap = CityManager.getInstance().homeCity.tileMap;
        // snapToTile leaves its result in the static GameWorld.tileX and tileY, which the next
        // line reads.
        GameWorld.snapToTile(this.position.x, this.position.y);
        return homeMap.findOpenTile(homeMap.getTile(GameWorld.tileX, GameWorld.tileY));
    }

    private boolean isTurning() {
        return this.turnTween != null;
    }

    @Override
    public final void setActive(boolean active) {
        // Sets the flag directly; activation adds a glow 10 above the piece.
        this.active = active;
        if (active) {
            this.spawnGlowDefault(this.getX(), this.getY(), this.getZ() + 10.0f);
        } else {
            // Deactivation stops both tweens but keeps the references, so select still treats them
            // as in progress.
            if (this.moveTween != null) {
                this.moveTween.running = false;
            }
            if (this.turnTween != null) {
                this.turnTween.running = false;
            }
        }
    }

    private void syncTargetPosition() {
        // The target point is coords[2], coords[3] plus 64 and coords[5] of targetTile, the same
        // mapping used for the spawn point.
        float targetX = (float)this.targetTile.coords[2];
        float targetY = (float)(this.targetTile.coords[3] + 64);
        float targetZ = (float)this.targetTile.coords[5];
        this.targetPosition.set(targetX, targetY, targetZ);
    }
}
