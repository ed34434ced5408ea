/*
 * Moves a Walker across the current city's tile map in straight steps, each running from its
 * position to a point offset inside a neighbouring tile. startMove picks the next step: a bone
 * path on character 0 for dead walkers, the leader's tiles for busy team followers, and
 * pickTargetTile otherwise. Each step sets fromPos to the destination, toPos to the start, and a
 * countdown in remainingDist. update spends frame time on that countdown while moveActorToward
 * places the walker between the two points. At zero the walker either starts another step or is
 * handed back through updateState.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.Walker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

public final class TileMover extends BaseActionState
{
    /**
     * The owner cast to Walker; the no-argument constructor leaves it null, and draw casts the
     * owner again on each call.
     */
    public Walker actor;
    /**
     * Holds the step's destination point: the offset target from pickTargetTile or the follower
     * branch, or the next bone for dead walkers.
     */
    private Vec2 fromPos;
    /**
     * Holds the step's start point: the walker's position when the step was chosen, or the current
     * bone for dead walkers.
     */
    private Vec2 toPos;
    /**
     * Tile the walker is on. For a living walker, null makes update call startMove instead of
     * moving.
     */
    private BoardTile currentTile;
    /**
     * Destination tile of the current step. pickTargetTile starts the next step from it, and
     * followers copy it from their leader.
     */
    private BoardTile targetTile;
    /**
     * Random value from randomIntInRange(0, 100) that decides at each step end whether the walker
     * leaves this state; a bonus-slot tile forces it to 100.
     */
    private int roll;
    /**
     * Delta units left in the step; update counts it down to 0.
     */
    private int remainingDist;
    /**
     * Length of the whole step in delta units, passed with remainingDist to the interpolation.
     */
    private int totalDist;
    /**
     * Delta units spent per distance unit: 25 for team members on a busy walk, otherwise a value
     * from randomIntInRange(40, 50).
     */
    private int stepLength;
    /**
     * Whether the relevant tile is a bonus slot. It is set in pickTargetTile's second offset table
     * and at each step end, and keeps its earlier value when currentTile is null.
     */
    private boolean isSpecialTile;
    /**
     * Delta gathered for the next movement; it builds up across frames only while the walker is
     * invisible.
     */
    private int pendingDelta;
    /**
     * Tile map of the city that was current at construction. moveActorToward uses it, while
     * pickTargetTile and isDirectionFree look the map up again on every call.
     */
    private TileMap tileMap;
    
    public TileMover() {
        this.fromPos = new Vec2();
        this.toPos = new Vec2();
        this.tileMap = CityManager.getInstance().currentCity.tileMap;
    }
    
    public TileMover(final GameEntity owner) {
        super(owner);
        this.fromPos = new Vec2();
        this.toPos = new Vec2();
        this.tileMap = CityManager.getInstance().currentCity.tileMap;
        this.actor = (Walker)this.owner;
    }
    
    @Override
    public final void onEnter() {
    }
    
    @Override
    public final void onExit() {
    }
    
    private void moveActorToward() {
        // Interpolates each axis between fromPos and toPos using totalDist and remainingDist, so
        // the walker's position changes only as remainingDist changes.
        final float lerpX = GLLib.lerp(this.fromPos.x, this.toPos.x, this.totalDist, this.remainingDist);
        final float lerpY = GLLib.lerp(this.fromPos.y, this.toPos.y, this.totalDist, this.remainingDist);
        // snapToTile leaves its result in the static GameWorld.tileX and tileY, which the next
        // line reads straight away.
        GameWorld.snapToTile(lerpX, lerpY);
        this.currentTile = this.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
        // A living walker takes its height from the tile's coords[5]; a dead one is placed at a
        // fixed height of 10.
        if (!this.actor.dead) {
            this.actor.setPosition(lerpX, lerpY, (float)this.currentTile.coords[5]);
            return;
        }
        this.actor.setPosition(lerpX, lerpY, 10.0f);
    }
    
    private void pickTargetTile() {
        final TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
        // A walker that already has a target starts from that target, so consecutive steps chain
        // tile to tile without measuring its position again.
        if (this.targetTile != null) {
            this.currentTile = this.targetTile;
        }
        else {
            GameWorld.snapToTile(this.actor.getX(), this.actor.getY());
            this.currentTile = tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
        }
        // If no tile lies under the walker, the walker's own currentTile is used instead.
        if (this.currentTile == null) {
            this.currentTile = this.actor.currentTile;
        }
        // Try the current heading first, then the opposite one
        this.targetTile = ((Walker)this.owner).findNearestTile(this.currentTile, this.actor.direction);
        if (this.targetTile == null) {
            this.targetTile = ((Walker)this.owner).findNearestTile(this.currentTile, TileMap.opposite(this.actor.direction));
        }
        // With no neighbour in either direction, the walker is removed and TrafficManager is asked
        // to spawn for the walker's owner. fromPos and toPos keep their old values.
        if (this.targetTile == null) {
            CityManager.getInstance().currentCity.removeEntity(this.actor);
            TrafficManager.getInstance().spawnForBuilding(this.actor.owner);
            return;
        }
        // The destination starts at the target tile's coords[2] and coords[3], and the lane offset
        // below is added to it.
        int y = this.targetTile.coords[3];
        int x = this.targetTile.coords[2];
        final int directionIndex = directionIndex(this.currentTile.coords[2], this.currentTile.coords[3], this.targetTile.coords[2], this.targetTile.coords[3]);
        this.actor.setDirection(directionIndex(this.currentTile.coords[2], this.currentTile.coords[3], this.targetTile.coords[2], this.targetTile.coords[3]));
        // blocked selects which of the two lane offsets below applies.
        this.actor.blocked = TrafficManager.getInstance().isBlocked(this.currentTile, directionIndex);
        // Offset the destination inside the tile depending on heading and lane
        if (this.isDirectionFree(this.targetTile, directionIndex)) {
            // Each offset is 32 units along one axis. For example, target coords (100, 200) with
            // heading 0 and blocked false give a destination of (132, 200).
            switch (directionIndex) {
                case 1: {
                    if (this.actor.blocked) {
                        x -= 32;
                        break;
                    }
                    y += 32;
                    break;
                }
                case 0: {
                    if (this.actor.blocked) {
                        y += 32;
                        break;
                    }
                    x += 32;
                    break;
                }
                case 3: {
                    if (this.actor.blocked) {
                        x += 32;
                        break;
                    }
                    y -= 32;
                    break;
                }
                case 2: {
                    if (this.actor.blocked) {
                        y -= 32;
                        break;
                    }
                    x -= 32;
                    break;
                }
            }
        }
        else {
            // When the perpendicular sides are not both open, the offsets turn the other way, and
            // bonus-slot targets use 16 on each axis. For example, target (100, 200) with heading
            // 1 and blocked gives (84, 184) on a bonus slot and (100, 168) otherwise.
            this.isSpecialTile = this.targetTile.isBonusSlot();
            switch (directionIndex) {
                case 1: {
                    if (this.actor.blocked) {
                        if (this.isSpecialTile) {
                            y -= 16;
                            x -= 16;
                            break;
                        }
                        y -= 32;
                        break;
                    }
                    else if (this.isSpecialTile) {
                        y += 16;
                        x += 16;
                        break;
                    }
                    x += 32;
                    break;
                }
                case 0: {
                    if (this.actor.blocked) {
                        if (this.isSpecialTile) {
                            y += 16;
                            x -= 16;
                            break;
                        }
                        x -= 32;
                        break;
                    }
                    else if (this.isSpecialTile) {
                        y -= 16;
                        x += 16;
                        break;
                    }
                    y -= 32;
                    break;
                }
                case 3: {
                    if (this.actor.blocked) {
                        if (this.isSpecialTile) {
                            y += 16;
                            x += 16;
                            break;
                        }
                        y += 32;
                        break;
                    }
                    else if (this.isSpecialTile) {
                        y -= 16;
                        x -= 16;
                        break;
                    }
                    x -= 32;
                    break;
                }
                case 2: {
                    if (this.actor.blocked) {
                        if (this.isSpecialTile) {
                            y -= 16;
                            x += 16;
                            break;
                        }
                        x += 32;
                        break;
                    }
                    else if (this.isSpecialTile) {
                        y += 16;
                        x -= 16;
                        break;
                    }
                    y += 32;
                    break;
                }
            }
        }
        // fromPos receives the destination and toPos the walker's current position; startMove
        // turns the distance between them into the step's countdown.
        this.fromPos.set(x, y);
        this.toPos.set(this.actor.getX(), this.actor.getY());
    }
    
    // Maps the angle between two points to one of four headings (0..3)
    private static int directionIndex(final float x1, final float y1, final float x2, final float y2) {
        final float angleBetween = GeomUtil.angleBetween(x1, y1, x2, y2);
        int result;
        // The ranges are open, so boundaries fall through to the last case: 0.5 gives 0, 1.5 and
        // 3.2 give 2, -0.5 gives 3, and 2.5 or exactly 0, 1, 2 or 3 give 1.
        if (angleBetween > 0.0f && angleBetween < 1.0f) {
            result = 0;
        }
        else {
            if ((angleBetween > 1.0f && angleBetween < 2.0f) || angleBetween > 3.0f) {
                return 2;
            }
            if (angleBetween < 0.0f) {
                result = 3;
            }
            else {
                result = 1;
            }
        }
        return result;
    }
    
    private boolean isDirectionFree(final BoardTile boardTile, final int direction) {
        // Takes the tile that getDirectionalTile returns for the target and the reversed heading,
        // then checks it together with the target.
        final BoardTile directionalTile = CityManager.getInstance().currentCity.tileMap.getDirectionalTile(boardTile, TileMap.opposite(direction));
        for (int i = 0; i < 4; ++i) {
            // Only the two sides perpendicular to the heading are tested. The result is true as
            // soon as one of them is open on both tiles, and GameConfig.sideIndices needs at least
            // four entries.
            if (GameConfig.sideIndices[i] != TileMap.opposite(direction) && GameConfig.sideIndices[i] != direction && Walker.isOpenRun(directionalTile, GameConfig.sideIndices[i]) && Walker.isOpenRun(boardTile, GameConfig.sideIndices[i])) {
                return true;
            }
        }
        return false;
    }
    
    private void startMove() {
        // Dead walkers follow bone offsets on character 0's skeleton, moving prevFrame by speed on
        // each step.
        if (this.actor.dead) {
            this.stepLength = MathUtil.randomIntInRange(40, 50);
            final GameEntity character = CityManager.getInstance().currentCity.findCharacterById(0);
            // Without character 0 the points from the previous step are used again.
            if (character != null) {
                new Vector3();
                new Vector3();
                final Vector3 boneOffset = character.mainLayer.node.getBoneOffset(this.actor.prevFrame);
                // Frames 7 and 12 turn the walk backwards and frames 2 and 8 turn it forwards;
                // between those frames speed keeps its last value.
                if (this.actor.prevFrame == 12 || this.actor.prevFrame == 7) {
                    this.actor.speed = -1;
                }
                if (this.actor.prevFrame == 2 || this.actor.prevFrame == 8) {
                    this.actor.speed = 1;
                }
                // The step runs from the bone at prevFrame to the one at prevFrame plus speed, and
                // the heading is taken between those two bones. For example, prevFrame 8 sets
                // speed 1, walks from bone 8 to bone 9 and leaves prevFrame at 9.
                final Vector3 boneOffset2 = character.mainLayer.node.getBoneOffset(this.actor.prevFrame + this.actor.speed);
                this.fromPos.set(boneOffset2.values[0], boneOffset2.values[1]);
                this.toPos.set(boneOffset.values[0], boneOffset.values[1]);
                this.actor.setDirection(directionIndex(boneOffset.values[0], boneOffset.values[1], boneOffset2.values[0], boneOffset2.values[1]));
                final Walker actor = this.actor;
                actor.prevFrame += this.actor.speed;
            }
        }
        else if (this.actor.busy) {
            // The team's first member picks its own tiles with a fixed stepLength of 25.
            if (this.actor.team.members.indexOf(this.actor) == 0) {
                this.stepLength = 25;
                this.pickTargetTile();
            }
            else if (this.actor.team.first() != null) {
                // Followers reuse the leader's tiles
                final Walker first = this.actor.team.first();
                // A follower copies the leader's current and target tiles only while the leader
                // runs a TileMover that has a target; otherwise its points stay as they were.
                if (first.getCurrentState() instanceof TileMover) {
                    final TileMover tileMover = (TileMover)first.getCurrentState();
                    if (tileMover.targetTile != null) {
                        this.targetTile = tileMover.targetTile;
                        this.currentTile = tileMover.currentTile;
                        this.stepLength = 25;
                        int y = this.targetTile.coords[3];
                        int x = this.targetTile.coords[2];
                        final int directionIndex = directionIndex(this.currentTile.coords[2], this.currentTile.coords[3], this.targetTile.coords[2], this.targetTile.coords[3]);
                        this.actor.setDirection(directionIndex(this.currentTile.coords[2], this.currentTile.coords[3], this.targetTile.coords[2], this.targetTile.coords[3]));
                        this.actor.blocked = TrafficManager.getInstance().isBlocked(this.currentTile, directionIndex);
                        // The lane offsets match pickTargetTile, except that the second table has
                        // no bonus-slot case.
                        if (this.isDirectionFree(this.targetTile, directionIndex)) {
                            switch (directionIndex) {
                                case 1: {
                                    if (this.actor.blocked) {
                                        x -= 32;
                                        break;
                                    }
                                    y += 32;
                                    break;
                                }
                                case 0: {
                                    if (this.actor.blocked) {
                                        y += 32;
                                        break;
                                    }
                                    x += 32;
                                    break;
                                }
                                case 3: {
                                    if (this.actor.blocked) {
                                        x += 32;
                                        break;
                                    }
                                    y -= 32;
                                    break;
                                }
                                case 2: {
                                    if (this.actor.blocked) {
                                        y -= 32;
                                        break;
                                    }
                                    x -= 32;
                                    break;
                                }
                            }
                        }
                        else {
                            switch (directionIndex) {
                                case 1: {
                                    if (this.actor.blocked) {
                                        y -= 32;
                                        break;
                                    }
                                    x += 32;
                                    break;
                                }
                                case 0: {
                                    if (this.actor.blocked) {
                                        x -= 32;
                                        break;
                                    }
                                    y -= 32;
                                    break;
                                }
                                case 3: {
                                    if (this.actor.blocked) {
                                        y += 32;
                                        break;
                                    }
                                    x -= 32;
                                    break;
                                }
                                case 2: {
                                    if (this.actor.blocked) {
                                        x += 32;
                                        break;
                                    }
                                    y += 32;
                                    break;
                                }
                            }
                        }
                        this.fromPos.set(x, y);
                        this.toPos.set(this.actor.getX(), this.actor.getY());
                    }
                }
            }
        }
        else {
            this.stepLength = MathUtil.randomIntInRange(40, 50);
            this.pickTargetTile();
        }
        // The distance is truncated before it is multiplied: 32.7 units at stepLength 25 give 32 *
        // 25 = 800 delta units. The same value fills totalDist and remainingDist.
        this.totalDist = this.remainingDist = (int)Vec2.distance(this.toPos, this.fromPos) * this.stepLength;
    }
    
    @Override
    public final void onUpdate() {
    }
    
    @Override
    public final void update(final int delta) {
        // A living walker with no currentTile is just starting, either on its first update or
        // after being handed back, so a step is set up instead of moved.
        if (this.currentTile == null && !this.actor.dead) {
            this.currentTile = this.actor.currentTile;
            this.startMove();
        }
        else {
            // Invisible walkers accumulate time and only move on flicker frames
            if (!this.actor.visible) {
                this.pendingDelta += delta;
                // While invisible, the walker moves only on frames where GameWorld.flickerEnabled
                // is set, and it then spends all the delta gathered since its last move at once.
                if (!GameWorld.flickerEnabled) {
                    return;
                }
            }
            else {
                this.pendingDelta = delta;
            }
            if (this.remainingDist > 0) {
                // The position is set before subtracting, so it trails the countdown by one
                // update; the else branch places the walker once more at remainingDist 0.
                this.moveActorToward();
                this.remainingDist -= this.pendingDelta;
                // The clamp holds remainingDist at 0, so the step-end branch runs on the next
                // update.
                this.remainingDist = Math.max(this.remainingDist, 0);
            }
            else {
                this.moveActorToward();
                this.roll = MathUtil.randomIntInRange(0, 100);
                if (this.currentTile != null) {
                    this.isSpecialTile = this.currentTile.isBonusSlot();
                }
                // A bonus slot forces the roll to 100, so an idle living walker always leaves this
                // state there.
                if (this.isSpecialTile) {
                    this.roll = 100;
                }
                // A roll above 15 hands an idle living walker back through updateState and clears
                // currentTile, so a later return starts afresh. Busy or dead walkers, and rolls of
                // 15 or less, start another step.
                if (this.roll > 15 && !this.actor.busy && !this.actor.dead) {
                    this.actor.updateState();
                    this.currentTile = null;
                }
                else {
                    this.startMove();
                }
            }
            // Clearing pendingDelta after each movement update means time gathered while invisible
            // is spent only once.
            this.pendingDelta = 0;
        }
    }
    
    @Override
    public final void onMessage(final GroupNode groupNode) {
    }
    
    @Override
    public final void draw() {
        this.actor = (Walker)this.owner;
        // The sprite is queued on layer 107 only when the walker is visible and
        // DeviceProfile.specularEnabled is set.
        if (this.actor.visible && DeviceProfile.specularEnabled) {
            RenderLayers.addDrawable(this.actor.sprite, 107);
        }
    }
    
    @Override
    public final boolean isPressed() {
        return true;
    }
    
    @Override
    public final boolean isReleased() {
        return true;
    }
    
    @Override
    public final boolean isHeld() {
        return true;
    }
}
