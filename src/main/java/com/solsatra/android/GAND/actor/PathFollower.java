/*
 * Moves one actor across the city map along a list of waypoints, starting from a random
 * screen-edge point, and draws its remaining route as a dotted trail of pooled sprites. advance
 * moves it by velocity each frame and drops the front waypoint once passed, re-aiming at the next
 * through setVelocityTo, which keeps speed equal to tempo. updatePathPoints rebuilds the dotted
 * trail from trailPoints through samplePath, but only while the actor is in DrawPathAction.
 * Trigger, cooldown, shield and damage methods switch it to HomeAction or SkipAction or ask the
 * LevelScreen to remove it. trailBounds, mapOffsetX/Y, tileResult and pathMargin are static and
 * shared by every instance.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.minigame.RequestPool;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.OptionsMenu;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.render.AnimatedSprite;
import com.solsatra.android.GAND.render.AnimatedSpritePool;
import com.solsatra.android.GAND.ui.state.DrawPathAction;
import com.solsatra.android.GAND.ui.state.HomeAction;
import com.solsatra.android.GAND.ui.state.SkipAction;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.sound.SoundEngine;

import java.util.ArrayList;

public class PathFollower extends ParticleEmitter {

    /**
     * Filled from the main layer's bone bounds; indices 0, 1, 3 and 4 are used as box edges, and
     * checkTrigger reads 12 and 13 as the point whose tile is tested.
     */
    public float[] bounds;
    /**
     * Four corners of bounds inset by pathMargin, each stored as x, y, 0, followed by bounds[3],
     * 0, 0 in slots 12 to 14.
     */
    public float[] boundsQuad;
    private Vec2 velocity;
    public float[] targetPoint;
    public boolean hasActivated;
    private boolean cooldownStarted;
    protected LevelScreen level;
    /**
     * Set to cooldownDuration on entering HomeAction; applyHit counts it down by delta and queues
     * removal once it is zero or below.
     */
    private int cooldownTimer;
    private int cooldownDuration;
    private static float mapOffsetX;
    private static float mapOffsetY;
    /**
     * Number of trail sprites placed by the latest updatePathPoints; reset to zero at its start
     * and by clearPath.
     */
    public int pendingSegments;
    public boolean hasTrail;
    /**
     * Waypoints in travel order; index 0 is the point currently steered at, and entries are
     * released to RequestPool when dropped.
     */
    public ArrayList<Vec2> trailPoints;
    public ArrayList<Vec2> oldTrailPoints;
    private static Point2 tileResult;
    private float[] lastTrailPoint;
    public static float[] trailBounds;
    public boolean trailDirty;
    public int shieldLife;
    public boolean isFastTrail;
    /**
     * Minimum distance a spawn point must keep from every active brick.
     */
    private static final int searchRadius;
    public float[] scratchPoint;
    private boolean hitFlash;
    public boolean isSelected;
    
    private static int pathMargin;

    public PathFollower(final int entityId, final LevelScreen level) {
        super(entityId);
        this.bounds = new float[15];
        this.boundsQuad = new float[15];
        this.velocity = new Vec2();
        this.targetPoint = new float[] { -1000.0f, -1000.0f };
        this.hasActivated = false;
        this.trailPoints = new ArrayList<Vec2>(150);
        this.oldTrailPoints = new ArrayList<Vec2>(150);
        this.lastTrailPoint = new float[2];
        this.scratchPoint = new float[2];
        this.buildShadow();
        this.setLayersFlag(true);
        this.level = level;
        this.mainLayer.node.getBoneBounds(this.bounds, 0);
        // Example: with bounds[0] = 0, bounds[3] = 100 and pathMargin 10, the corner x values
        // become 10 and 90.
        this.boundsQuad[0] = this.bounds[0] + (float)PathFollower.pathMargin;
        this.boundsQuad[1] = this.bounds[1] + (float)PathFollower.pathMargin;
        this.boundsQuad[2] = 0.0f;
        this.boundsQuad[3] = this.bounds[3] - (float)PathFollower.pathMargin;
        this.boundsQuad[4] = this.bounds[1] + (float)PathFollower.pathMargin;
        this.boundsQuad[5] = 0.0f;
        this.boundsQuad[6] = this.bounds[3] - (float)PathFollower.pathMargin;
        this.boundsQuad[7] = this.bounds[4] - (float)PathFollower.pathMargin;
        this.boundsQuad[8] = 0.0f;
        this.boundsQuad[9] = this.bounds[0] + (float)PathFollower.pathMargin;
        this.boundsQuad[10] = this.bounds[4] - (float)PathFollower.pathMargin;
        this.boundsQuad[11] = 0.0f;
        this.boundsQuad[12] = this.bounds[3];
        this.boundsQuad[13] = 0.0f;
        this.boundsQuad[14] = 0.0f;
        final QuadHitTester overlay = this.overlay = new QuadHitTester(this.getCurrentState(), this.mainLayer.node, 0, 50);
        this.scene.addActiveWidget(overlay);
        this.changeState(new DrawPathAction(this));
        final CameraController cityView = CityManager.getInstance().cityView;
        // Computed only for the first instance; later instances reuse these corners even if the
        // viewport changes.
        if (PathFollower.trailBounds == null) {
            // world coordinates of the four screen corners
            PathFollower.trailBounds = new float[8];
            this.scratchPoint = cityView.unproject(0.0f, 0.0f);
            PathFollower.trailBounds[0] = this.scratchPoint[0];
            PathFollower.trailBounds[1] = this.scratchPoint[1];
            this.scratchPoint = cityView.unproject(GLLib.getViewportWidth(), 0.0f);
            PathFollower.trailBounds[2] = this.scratchPoint[0];
            PathFollower.trailBounds[3] = this.scratchPoint[1];
            this.scratchPoint = cityView.unproject(GLLib.getViewportWidth(), GLLib.getViewportHeight());
            PathFollower.trailBounds[4] = this.scratchPoint[0];
            PathFollower.trailBounds[5] = this.scratchPoint[1];
            this.scratchPoint = cityView.unproject(0.0f, GLLib.getViewportHeight());
            PathFollower.trailBounds[6] = this.scratchPoint[0];
            PathFollower.trailBounds[7] = this.scratchPoint[1];
        }
        // Overwritten on each construction, so every actor spawned afterwards aims at the latest
        // camera pan.
        PathFollower.mapOffsetX = cityView.panX;
        PathFollower.mapOffsetY = cityView.panY;
        // Row entityId of stageTable gives tempo in column 0 and cooldown length in column 1;
        // tempo must be set before steerToTarget, because setVelocityTo scales by it.
        this.setTempo(LevelScreen.stageTable[this.entityId][0]);
        this.steerToTarget();
        this.cooldownDuration = LevelScreen.stageTable[this.entityId][1];
    }

    /**
     * Inclusive: a distance exactly equal to maxDistance counts as within.
     */
    public static boolean isWithinDistance(final float x1, final float y1, final float x2, final float y2, final float maxDistance) {
        return GeomUtil.distanceBetween(x1, y1, x2, y2) <= maxDistance;
    }

    /**
     * Places trail sprites at fixed spacing from the start toward the end and returns the last
     * sampled point in scratchPoint itself, so the next call overwrites it. Example: distance 250
     * with spacing 100 gives steps 2.5; i = 0, 1, 2 are placed and (200 along) is returned, so the
     * end is not reached. With distance 300, steps is 3 and the point at i = 3 is placed only when
     * includeEnd is true.
     */
    private float[] samplePath(final float fromX, final float fromY, final float toX, final float toY, final boolean includeStart, final boolean includeEnd) {
        int spacing;
        if (this.isFastTrail) {
            // Fast trails use closer dots and frame 143; normal trails use frame 142.
            spacing = 40;
        }
        else {
            spacing = 100;
        }
        final float steps = GeomUtil.distanceBetween(fromX, fromY, toX, toY) / spacing;
        final float stepX = (toX - fromX) / steps;
        final float stepY = (toY - fromY) / steps;
        float pointY = fromX;
        float pointX = fromX;
        int i = 0;
        while (i <= steps) {
            pointX = fromX + stepX * i;
            pointY = fromY + stepY * i;
            if ((i > 0 && i < steps) || (i == (int)steps && includeEnd) || i == 0) {
                final AnimatedSprite sprite = AnimatedSpritePool.acquireSprite();
                sprite.posX = pointX;
                sprite.posY = pointY;
                if (this.isFastTrail) {
                    sprite.frameIndex = 143;
                }
                else {
                    sprite.frameIndex = 142;
                }
                ++this.pendingSegments;
            }
            ++i;
        }
        this.scratchPoint[0] = pointX;
        this.scratchPoint[1] = pointY;
        return this.scratchPoint;
    }

    // Retries random edge spawn points until one lies in a free area away from other bricks, then heads for the camera pan point.
    private void steerToTarget() {
        locateTile();
        while (true) {
            final Point2 spawn = locateTile();
            GameWorld.snapToTile(spawn.x, spawn.y);
            // A spawn on an occupied tile is discarded and a new random point is drawn.
            if (!this.scene.tileMap.getTile(GameWorld.tileX, GameWorld.tileY).isEmpty()) {
                continue;
            }
            GameWorld.snapToTile(spawn.x, spawn.y);
            boolean blocked = false;
            // Row r checks 4 - |r| columns with offsets 0, +1, -2, +3, so row 0 checks four tiles
            // and rows ±3 only the centre tile.
            for (int row = -3; row <= 3; ++row) {
                for (int col = 0; col < 4 - Math.abs(row); ++col) {
                    int sign;
                    if (col % 2 == 0) {
                        sign = -1;
                    }
                    else {
                        sign = 1;
                    }
                    if (!CityManager.getInstance().currentCity.getTileAt(GameWorld.tileX + sign * col, GameWorld.tileY + row).isEmpty()) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    break;
                }
            }
            if (blocked) {
                continue;
            }
            final LevelScreen level = this.level;
            final int x = spawn.x;
            final int y = spawn.y;
            final int searchRadius = PathFollower.searchRadius;
            final int size = level.activeBricks.size();
            int nearBrick = 0;
            // Any brick closer than searchRadius rejects the point; the outer loop has no retry
            // limit, so it keeps drawing until a point passes all three checks.
            for (int index = 0; index < size; ++index) {
                if (GeomUtil.distanceBetween(x, y, level.activeBricks.get(index).getX(), level.activeBricks.get(index).getY()) < searchRadius) {
                    nearBrick = 1;
                    break;
                }
            }
            if (nearBrick == 0) {
                this.setPositionXY(spawn.x, spawn.y);
                // angleBetween is converted from radians to degrees before being passed to
                // setRotationZ.
                this.setRotationZ(GeomUtil.angleBetween(this.getX(), this.getY(), PathFollower.mapOffsetX, PathFollower.mapOffsetY) * 180.0f / MathUtil.piApprox);
                // Velocity is aimed at the same pan point used for the rotation.
                this.setVelocityTo(this.getX(), this.getY(), PathFollower.mapOffsetX, PathFollower.mapOffsetY);
                return;
            }
        }
    }

    /**
     * Picks a random screen-edge point, unprojects it through the world camera and truncates to
     * ints. Returns the shared static tileResult, so each call overwrites the previous result.
     */
    private static Point2 locateTile() {
        GeomUtil.randomEdgeSpawn(GLLib.getViewportWidth(), GLLib.getViewportHeight(), 50, GeomUtil.tmpFloats);
        final float[] worldPoint = GameWorld.getCamera().unproject(GeomUtil.tmpFloats[0], GeomUtil.tmpFloats[1]);
        PathFollower.tileResult.set((int)worldPoint[0], (int)worldPoint[1]);
        return PathFollower.tileResult;
    }

    /**
     * The voice sound plays only on the first activation and only when none of ids 33 to 35 is
     * already playing; isSelected is set on every call.
     */
    public final void activate(final boolean userTriggered) {
        if (!this.hasActivated) {
            this.hasActivated = true;
            final int soundId = MathUtil.randomIntInRange(0, 3) + 33;
            if (!SoundEngine.isPlaying(33) && !SoundEngine.isPlaying(34) && !SoundEngine.isPlaying(35)) {
                SoundManager.playSound(soundId, GLLib.getViewportWidth() >> 1);
            }
        }
        this.isSelected = true;
    }

    public final void setLevel(final LevelScreen level) {
        this.level = level;
    }

    /**
     * After the cooldown runs out, every further call queues removal again.
     */
    public final void applyHit(final int delta) {
        this.hitFlash = GeomUtil.isSecondHalf(200);
        if (this.cooldownTimer > 0) {
            this.cooldownTimer -= delta;
        }
        else if (this.level != null) {
            this.level.queueRemoval(this);
        }
    }

    /**
     * Alpha drops by amount/500 of its current value, e.g. alpha 255 and amount 100 gives 255 - 51
     * = 204. At zero the level retreats on a first run not waiting for input; otherwise the actor
     * is queued in pendingRemove.
     */
    public final void receiveDamage(final int amount) {
        this.setAlphaValue((int)(this.alpha - this.alpha * (amount / 500.0f)));
        if (this.alpha <= 0) {
            final LevelScreen level = this.level;
            if (level.firstRun && !level.waitingForInput) {
                level.retreat();
            }
            else {
                level.pendingRemove.add(this);
            }
        }
    }

    /**
     * Velocity is in units per second and delta in milliseconds.
     */
    @Override
    public final void advance(final int delta) {
        this.snapshotPosition();
        this.setPositionXY(this.getX() + this.velocity.x * delta / 1000.0f, this.getY() + this.velocity.y * delta / 1000.0f);
        // A waypoint counts as passed when the offset to it has a different sign from the velocity
        // on either axis, e.g. moving right with x = 101 past a waypoint at x = 100 gives offset
        // -1. With no waypoints left, the current velocity is kept.
        if (this.trailPoints.size() > 0 && (!MathUtil.sameSign(this.trailPoints.get(0).x - this.getX(), this.velocity.x) || !MathUtil.sameSign(this.trailPoints.get(0).y - this.getY(), this.velocity.y))) {
            RequestPool.release(this.trailPoints.remove(0));
            if (this.trailPoints.size() > 0) {
                this.setVelocityTo(this.getX(), this.getY(), this.trailPoints.get(0).x, this.trailPoints.get(0).y);
            }
        }
    }

    /**
     * Once shieldLife is zero or below, every call switches to SkipAction and runs onDeath again.
     */
    public final void reduceShield(final int delta) {
        if (this.shieldLife > 0) {
            this.shieldLife -= delta;
        }
        if (this.shieldLife <= 0) {
            this.changeState(new SkipAction(this));
            this.onDeath();
        }
    }

    /**
     * After normalizing, both components are multiplied by tempo, so speed equals tempo in the
     * direction of the target.
     */
    public final void setVelocityTo(final float fromX, final float fromY, final float toX, final float toY) {
        this.velocity.x = toX - fromX;
        this.velocity.y = toY - fromY;
        this.velocity.normalize();
        final Vec2 velocity = this.velocity;
        velocity.x *= this.tempo;
        final Vec2 velocity2 = this.velocity;
        velocity2.y *= this.tempo;
    }

    /**
     * Reflects the current velocity and discards the whole drawn path.
     */
    public void resetTo(final float fromX, final float fromY, final float toX, final float toY) {
        GeomUtil.reflectVector(this.velocity, fromX, fromY, toX, toY);
        this.clearPath();
    }

    public final void addWaypoint(final float x, final float y) {
        this.trailPoints.add(RequestPool.acquire().set(x, y));
    }

    /**
     * A point within hitRadius of bonusPoint appends homePoint and then goalPoint as waypoints and
     * switches to the closer-dotted fast trail.
     */
    public boolean tryTarget(final float x, final float y) {
        if (isWithinDistance(x, y, LevelScreen.bonusPoint.x, LevelScreen.bonusPoint.y, LevelScreen.hitRadius)) {
            this.hasTrail = true;
            this.trailPoints.add(new Vec2(LevelScreen.homePoint.x, LevelScreen.homePoint.y));
            this.trailPoints.add(new Vec2(LevelScreen.goalPoint.x, LevelScreen.goalPoint.y));
            this.isFastTrail = true;
            SoundManager.playSound(10, GLLib.getViewportWidth() >> 1);
            return true;
        }
        return false;
    }

    /**
     * Fast trails ignore occupied tiles; otherwise landing on one stops the actor and starts the
     * home cooldown.
     */
    public final boolean checkTrigger() {
        GameWorld.snapToTile((int)bounds[12], (int)bounds[13]);
        final BoardTile tile = scene.getTileAt(GameWorld.tileX, GameWorld.tileY);
        if (!this.isFastTrail && !tile.isEmpty()) {
            this.velocity.x = 0.0f;
            this.velocity.y = 0.0f;
            this.changeState(new HomeAction(this));
            this.cooldownTimer = this.cooldownDuration;
            SoundManager.playSound(MathUtil.randomIntInRange(0, 3) + 7, GLLib.getViewportWidth() >> 1);
            return true;
        }
        return false;
    }

    /**
     * Per-entity deaths are counted in levelStats; while the level waits for input, it also raises
     * quest event 161 and refreshes label 8 with the new point total.
     */
    protected void onDeath() {
        final LevelScreen level = this.level;
        if (level.waitingForInput) {
            QuestManager.getInstance().dispatchEvent(161, 0, 0, 0, 0);
            level.setPointsEarned(level.pointsEarned.getValue() + 1);
            final TextLabel label = OptionsMenu.getInstance().getLabel(8);
            final MessageBuilder message = TextManager.getTextHolder(16800).appendNumber(level.pointsEarned.getValue(), 1);
            label.setItemsAndText(16800, message.parts, message.build());
        }
        LevelScreen.levelStats[this.entityId]++;
    }

    /**
     * Resulting tints: selected (255, 128, 0), unselected (255, 255, 255), and during a hit flash
     * (255, 0, 0), since blue then stays 0.
     */
    protected final void updateColor() {
        int blue = 0;
        int green;
        int baseBlue;
        if (this.isSelected) {
            green = 128;
            baseBlue = 0;
        }
        else {
            baseBlue = 255;
            green = 255;
        }
        if (this.hitFlash) {
            green = 0;
        }
        else {
            blue = baseBlue;
        }
        this.setTint(255, green, blue);
    }
    
    @Override
    public void refreshVisual() {
      this.updateColor();
      super.refreshVisual();
    }
    
    /**
     * Draws from the last waypoint back toward the first, then from there to the actor, each
     * segment starting where the previous one stopped so the dot spacing carries over. In tutorial
     * mode on a fast trail, the final waypoint is left out, and nothing is drawn with only one
     * waypoint. With one waypoint in other cases, the only segment runs from it to the actor.
     */
    public final void updatePathPoints() {
        this.pendingSegments = 0;
        if (this.getCurrentState() instanceof DrawPathAction) {
            final int size = this.trailPoints.size();
            if (size > 0) {
                int lastIndex;
                if (this.isFastTrail && QuestManager.getTutorialMode() && !this.level.waitingForInput) {
                    if (size == 1) {
                        return;
                    }
                    lastIndex = size - 2;
                }
                else {
                    lastIndex = size - 1;
                }
                this.lastTrailPoint[0] = this.trailPoints.get(0).x;
                this.lastTrailPoint[1] = this.trailPoints.get(0).y;
                if (size > 1) {
                    for (int i = lastIndex; i > 0; --i) {
                        if (i == lastIndex) {
                            this.lastTrailPoint = this.samplePath(this.trailPoints.get(i).x, this.trailPoints.get(i).y, this.trailPoints.get(i - 1).x, this.trailPoints.get(i - 1).y, true, false);
                        }
                        else {
                            this.lastTrailPoint = this.samplePath(this.lastTrailPoint[0], this.lastTrailPoint[1], this.trailPoints.get(i - 1).x, this.trailPoints.get(i - 1).y, true, false);
                        }
                    }
                }
                this.samplePath(this.lastTrailPoint[0], this.lastTrailPoint[1], this.getX(), this.getY(), true, true);
            }
        }
    }

    /**
     * Both lists are released to the pool before they are cleared, so no pooled vector stays
     * referenced here.
     */
    public final void clearPath() {
        this.hasTrail = false;
        this.isFastTrail = false;
        for (int size = this.oldTrailPoints.size(), i = 0; i < size; ++i) {
            RequestPool.release(this.oldTrailPoints.get(i));
        }
        for (int size = this.trailPoints.size(), j = 0; j < size; ++j) {
            RequestPool.release(this.trailPoints.get(j));
        }
        this.oldTrailPoints.clear();
        this.trailPoints.clear();
        this.trailDirty = false;
        this.pendingSegments = 0;
    }

    /**
     * Runs only once per actor; checkTrigger performs the same switch without this guard.
     */
    public final void startCooldown() {
        if (!this.cooldownStarted) {
            this.cooldownStarted = true;
            SoundManager.playSound(MathUtil.randomIntInRange(0, 3) + 7, GLLib.getViewportWidth() >> 1);
            this.changeState(new HomeAction(this));
            this.cooldownTimer = this.cooldownDuration;
        }
    }

    /**
     * Hit area is a 100 by 100 pixel square centred on the actor's projected screen position.
     */
    public final boolean isTouched(final int touchX, final int touchY) {
        this.scratchPoint = GameWorld.getCamera().project(this.getX(), this.getY(), 0.0f);
        return GeomUtil.isInRect(touchX, touchY, (int)(this.scratchPoint[0] - 50.0f), (int)(this.scratchPoint[1] - 50.0f), (int)(this.scratchPoint[0] + 50.0f), (int)(this.scratchPoint[1] + 50.0f));
    }

    static {
        searchRadius = GameConfig.goldCap;
        final int workerCount = GameConfig.workerCount;
        PathFollower.pathMargin = GameConfig.levelCount;
        PathFollower.tileResult = new Point2();
    }
    
}
