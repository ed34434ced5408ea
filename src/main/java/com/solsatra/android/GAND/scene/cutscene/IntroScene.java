/*
 * Moves the guide along Landmarks.waypoints at a fixed speed, one update per frame. It snaps onto
 * each waypoint once the frame's step reaches it and then aims for the next. onEnter restarts from
 * the first waypoint, and draw queues the guide's layer.
 */
package com.solsatra.android.GAND.scene.cutscene;

import com.solsatra.android.GAND.actor.Visitor;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.landmark.Landmarks;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.screen.GroupNode;

/**
 * The guide's walk through a new city: while walking is enabled it moves from waypoint to
 * waypoint (Landmarks.waypoints) at a steady pace and stops at the last one.
 */
public final class IntroScene extends BaseActionState {
    /**
     * World pixels per second.
     */
    private static final float SPEED = 120.0F;
    private final Visitor guide;
    private int waypoint;

    public IntroScene(Visitor guide) {
        super(guide);
        this.guide = guide;
    }

    @Override
    public void update(int dt) {
        if (!guide.walking || waypoint >= Landmarks.waypoints.size())
            return;
        Point2 target = Landmarks.waypoints.get(waypoint);
        float dx = target.x - guide.getX();
        float dy = target.y - guide.getY();
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // dt is in milliseconds: at 16 ms the step is 120 × 16 / 1000 = 1.92 pixels.
        float step = SPEED * dt / 1000.0F;
        // Snapping when the step reaches the target avoids overshooting it; the rest of this
        // frame's step is not carried over.
        if (distance <= step) {
            guide.setPositionXY(target.x, target.y);
            waypoint++;
        } else {
            // Moves step pixels along the unit vector toward the target; distance is above step
            // here, so it is never zero.
            guide.setPositionXY(guide.getX() + dx * step / distance, guide.getY() + dy * step / distance);
        }
    }

    @Override
    public void draw() {
        RenderLayers.addDrawable(guide.getMainLayer(), 4 + guide.entityId);
    }

    @Override
    public void onEnter() {
        waypoint = 0;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onMessage(GroupNode group) {
    }

    public boolean isPressed() {
        return false;
    }

    public boolean isReleased() {
        return false;
    }

    public boolean isHeld() {
        return false;
    }
}
