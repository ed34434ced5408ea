/*
 * Lets the player draw a path for a PathFollower. A press clears the old path and sets this action
 * as the screen camera. Each release queues touch points in oldTrailPoints. Update, under the same
 * lock, turns them into world points spaced over 100 apart in trailPoints, stopping on an occupied
 * tile or a successful tryTarget. It then rebuilds bounds, resets the follower when its projected
 * corner crosses a screen edge, and switches a fast trail with no points left to
 * ControllerKeyState.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.PathFollower;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.minigame.RequestPool;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public class DrawPathAction extends MoveAction {
    private PathFollower map;

    public DrawPathAction(PathFollower map) {
        super(map);
        this.map = map;
    }

    @Override
    public final void onStep() {
    }

    @Override
    public void draw() {
        super.draw();
        this.map.updatePathPoints();
    }

    @Override
    public final boolean isPressed() {
        this.map.clearPath();
        // The current screen's camera setter receives this action itself.
        CityManager.getInstance().currentCity.currentScreen.setCamera(this);
        return true;
    }

    @Override
    public final boolean isReleased() {
        // Touch points are queued under the oldTrailPoints lock, and update drains the queue under
        // the same lock.
        ArrayList<Point2> events = InputManager.getDispatchEvents();
        // The lock is taken once per event, so update can drain the queue between two points of
        // one batch.
        int i = 0;
        int size = events.size();
        while (i < size) {
            Point2 e = events.get(i);
            PathFollower follower = this.map;
            float x = e.x;
            float y = e.y;
            synchronized (follower.oldTrailPoints) {
                // Points are queued only while the follower is still in a DrawPathAction state and
                // its trail is open; the size checks below count points update has already
                // accepted, not queued ones.
                if (follower.getCurrentState() instanceof DrawPathAction && !follower.hasTrail) {
                    follower.oldTrailPoints.add(RequestPool.acquire().set(x, y));
                    // The hint sound plays once per trail, when the trail first reaches 3 points.
                    if (!follower.trailDirty && follower.trailPoints.size() >= 3) {
                        follower.trailDirty = true;
                        SoundManager.playSound(11, GLLib.getScreenWidth() >> 1);
                    }
                    // Once the trail reaches 150 points, it closes to further input.
                    if (follower.trailPoints.size() >= 150) {
                        follower.hasTrail = true;
                    }
                }
                i++;
            }
        }
        // Returns true even when every point was dropped.
        return true;
    }

    @Override
    public void update(int dt) {
        // MoveAction's update runs first, moving the follower and easing its heading.
        super.update(dt);
        PathFollower follower = this.map;
        // hasActivated survives only if isSelected was set again since the last tick, because
        // isSelected is cleared right after.
        if (!follower.isSelected && follower.hasActivated) {
            follower.hasActivated = false;
        }
        follower.isSelected = false;
        synchronized (follower.oldTrailPoints) {
            int size = follower.oldTrailPoints.size();
            int i = 0;
            while (i < size) {
                // x and y are copied out because scratchPoint is overwritten later in this update.
                follower.scratchPoint = CityManager.getInstance().cityView.screenToWorld(follower.oldTrailPoints.get(i).x, follower.oldTrailPoints.get(i).y);
                float x = follower.scratchPoint[0];
                float y = follower.scratchPoint[1];
                // snapToTile writes GameWorld.tileX and tileY, which the next line reads.
                GameWorld.snapToTile((int) follower.scratchPoint[0], (int) follower.scratchPoint[1]);
                // An occupied tile closes the trail and stops here without incrementing i, so the
                // loop below releases this point too.
                if (!follower.scene.getTileAt(GameWorld.tileX, GameWorld.tileY).isEmpty()) {
                    follower.hasTrail = true;
                    break;
                }
                // Example: last point at (0, 0) and a new point at (60, 80) gives a distance of
                // exactly 100, which is not over 100, so it is skipped, while (60, 81) is added.
                if (follower.trailPoints.size() > 0) {
                    float distance = GeomUtil.distanceBetween(follower.trailPoints.get(follower.trailPoints.size() - 1).x, follower.trailPoints.get(follower.trailPoints.size() - 1).y, follower.scratchPoint[0], follower.scratchPoint[1]);
                    if (distance > 100.0f) {
                        follower.trailPoints.add(RequestPool.acquire().set(x, y));
                        if (follower.tryTarget(x, y)) {
                            break;
                        }
                    }
                } else if (!follower.isTouched((int) follower.oldTrailPoints.get(i).x, (int) follower.oldTrailPoints.get(i).y)) {
                    follower.trailPoints.add(RequestPool.acquire().set(x, y));
                    follower.setVelocityTo(follower.position.x, follower.position.y, follower.trailPoints.get(0).x, follower.trailPoints.get(0).y);
                    if (follower.tryTarget(x, y)) {
                        break;
                    }
                }
                // Each queued point goes back to the pool whether or not a copy was added, since
                // the trail copies come from separate acquire calls.
                RequestPool.release(follower.oldTrailPoints.get(i));
                i++;
            }
            // After a break, the points not yet processed are released here, so none is lost when
            // the list is cleared.
            for (; i < size; i++) {
                RequestPool.release(follower.oldTrailPoints.get(i));
            }
            follower.oldTrailPoints.clear();
        }
        // Bounds are rebuilt from boundsQuad and transformed by position and heading on every tick.
        // applyTransform and popTransforms must stay paired.
        System.arraycopy(follower.boundsQuad, 0, follower.bounds, 0, follower.bounds.length);
        int saveCount = BatchRenderer.applyTransform(follower.getX(), follower.getY(), 1.0f, 1.0f, follower.heading);
        BatchRenderer.transformVertices(follower.bounds, 0, 3, 5);
        BatchRenderer.popTransforms(saveCount);
        this.map.checkTrigger();
        PathFollower screenFollower = this.map;
        // The edge handling is skipped only for a fast trail within hitRadius of the bonus point.
        if (!screenFollower.isFastTrail || !PathFollower.isWithinDistance(screenFollower.getX(), screenFollower.getY(), LevelScreen.bonusPoint.x, LevelScreen.bonusPoint.y, LevelScreen.hitRadius)) {
            // Elements 12 and 13 of the transformed bounds are projected to the screen.
            screenFollower.scratchPoint = CityManager.getInstance().cityView.worldToScreen(screenFollower.bounds[12], screenFollower.bounds[13], 0.0f);
            // Reset against the screen edge the path has just crossed
            if (!(screenFollower.targetPoint[0] == -1000.0f && screenFollower.targetPoint[1] == -1000.0f)) {
                // Each check fires only on the tick the point crosses from inside to outside, e.g.
                // previous x 5 and current x -3 resets with trailBounds 0, 1, 6 and 7; when both
                // stored coordinates are -1000 all four checks are skipped.
                if ((screenFollower.scratchPoint[0] < 0.0f) && screenFollower.targetPoint[0] >= 0.0f) {
                    screenFollower.resetTo(PathFollower.trailBounds[0], PathFollower.trailBounds[1], PathFollower.trailBounds[6], PathFollower.trailBounds[7]);
                }
                if (screenFollower.scratchPoint[0] > GLLib.getScreenWidth() && screenFollower.targetPoint[0] <= GLLib.getScreenWidth()) {
                    screenFollower.resetTo(PathFollower.trailBounds[2], PathFollower.trailBounds[3], PathFollower.trailBounds[4], PathFollower.trailBounds[5]);
                }
                if ((screenFollower.scratchPoint[1] < 0.0f) && screenFollower.targetPoint[1] >= 0.0f) {
                    screenFollower.resetTo(PathFollower.trailBounds[0], PathFollower.trailBounds[1], PathFollower.trailBounds[2], PathFollower.trailBounds[3]);
                }
                if (screenFollower.scratchPoint[1] > GLLib.getScreenHeight() && screenFollower.targetPoint[1] <= GLLib.getScreenHeight()) {
                    screenFollower.resetTo(PathFollower.trailBounds[4], PathFollower.trailBounds[5], PathFollower.trailBounds[6], PathFollower.trailBounds[7]);
                }
            }
            // Kept for the next tick's edge comparison.
            screenFollower.targetPoint[0] = screenFollower.scratchPoint[0];
            screenFollower.targetPoint[1] = screenFollower.scratchPoint[1];
        }
        PathFollower endFollower = this.map;
        // A fast trail with no points left switches to ControllerKeyState, and shieldLife is set
        // from the table after the switch.
        if (endFollower.trailPoints.size() == 0 && endFollower.isFastTrail) {
            endFollower.changeState(new ControllerKeyState(endFollower));
            LevelScreen.playSound();
            endFollower.shieldLife = OdsTables.getIntValue(3, 4, endFollower.entityId);
            endFollower.clearPath();
        }
    }
}
