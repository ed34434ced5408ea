/*
 * Routes ScreenEdgeMover entities around two rings of 16 waypoints, one walked forward and one
 * backward. Each leg comes out as the control and end points of a quadratic Bézier curve.
 * spawnMovers places six movers on distinct waypoints of a randomly chosen ring, gives each a
 * target inside the city's tile bounds, asks route for the first curve and turns the mover along
 * it. route continues a mover already on a ring. For a new mover it picks the ring by which side
 * of the start-to-target line most waypoints lie, and picks the entry waypoint with findWaypoint.
 * The static arrays are shared scratch buffers, so the array route returns is overwritten by the
 * next call.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.actor.ScreenEdgeMover;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.ui.state.SceneStepState;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class PathRouter {
    /**
     * Returned by route: [0] and [1] hold the control point, [2] and [3] the end point.
     */
    public static float[] segment = new float[4];
    /**
     * The start-to-destination line of the current route call; findWaypoint does not touch it.
     */
    private static float[] travelLine = new float[4];
    /**
     * Scratch point, shared by route, findWaypoint and isForwardRoute.
     */
    public static float[] point = new float[2];
    private static float[] neighbor = new float[2];
    private static PathRouter instance = null;
    /**
     * Holds the city's tileBounds array itself, not a copy. spawnMovers uses [0] to [2] as the x
     * range and [1] to [3] as the y range.
     */
    public int[] bounds;
    /**
     * Every waypoint array is treated as a 16-entry ring and starts full of nulls. The arrays are
     * read without checks, so they must be filled before routing.
     */
    public Point2[] forwardWaypoints = new Point2[16];
    public Point2[] forwardTurnPoints = new Point2[16];
    public Point2[] backwardWaypoints = new Point2[16];
    public Point2[] backwardTurnPoints = new Point2[16];
    public ArrayList<ParticleEmitter> emitters = new ArrayList<>();
    
    /**
     * Finds a waypoint whose two ring neighbours both lie on one side of the line from start to
     * it. Forward needs both strictly on the positive side, where the cross product is above zero;
     * backward needs both at or below zero. The first match in index order wins, and -1 means none
     * matched. It overwrites segment, point and neighbor.
     */
    private int findWaypoint(final float[] start, final boolean forward) {
        PathRouter.segment[0] = start[0];
        PathRouter.segment[1] = start[1];
        if (forward) {
            for (int i = 0; i < 16; ++i) {
                PathRouter.segment[2] = this.forwardWaypoints[i].x;
                PathRouter.segment[3] = this.forwardWaypoints[i].y;
                this.nextForwardPoint(i, PathRouter.point);
                neighbor[0] = this.forwardWaypoints[previousIndex(i)].x;
                neighbor[1] = this.forwardWaypoints[previousIndex(i)].y;
                if (!isRightOf(PathRouter.segment, PathRouter.point) && !isRightOf(PathRouter.segment, PathRouter.neighbor)) {
                    return i;
                }
            }
        } else {
            for (int j = 0; j < 16; ++j) {
                PathRouter.segment[2] = this.backwardWaypoints[j].x;
                PathRouter.segment[3] = this.backwardWaypoints[j].y;
                this.previousBackwardPoint(j, PathRouter.point);
                neighbor[0] = this.backwardWaypoints[nextIndex(j)].x;
                neighbor[1] = this.backwardWaypoints[nextIndex(j)].y;
                if (isRightOf(PathRouter.segment, PathRouter.point) && isRightOf(PathRouter.segment, PathRouter.neighbor)) {
                    return j;
                }
            }
        }
        return -1;
    }
    
    public static int nextIndex(final int n) {
        // Wraps 15 to 0; n is expected in 0..15.
        return (n == 15) ? 0 : (n + 1);
    }
    
    // True when the target is not on the positive side of the line (cross product not above zero).
    public static boolean isRightOf(final float[] line, final float[] target) {
        // Example: for the line (0,0)-(1,0), target (0,1) gives 1 > 0 and returns false. Target
        // (0,-1) gives -1 and returns true, and a point on the line gives 0 and also returns true.
        return !((line[2] - line[0]) * (target[1] - line[1]) - (line[3] - line[1]) * (target[0] - line[0]) > 0.0f);
    }
    
    private static int previousIndex(final int n) {
        return (n == 0) ? 15 : (n - 1);
    }
    
    /**
     * Public access to the private wrap, which takes 0 to 15.
     */
    public static int previousOf(final int n) {
        return previousIndex(n);
    }
    
    private void previousBackwardPoint(final int n, final float[] array) {
        // The backward waypoint before n, with 0 wrapping to 15.
        final Point2 point2 = this.backwardWaypoints[previousIndex(n)];
        array[0] = point2.x;
        array[1] = point2.y;
    }
    
    private void nextForwardPoint(final int n, final float[] array) {
        // The forward waypoint after n, with 15 wrapping to 0.
        final Point2 point2 = this.forwardWaypoints[nextIndex(n)];
        array[0] = point2.x;
        array[1] = point2.y;
    }
    
    /**
     * Returns true when more than 8 of the 16 forward waypoints lie on the same side of the
     * start-to-dest line as the origin. For example, 10 on the origin's side gives true, and an
     * 8-8 split gives false, which chooses the backward ring.
     */
    private boolean isForwardRoute(final float[] start, final float[] dest) {
        PathRouter.segment[0] = start[0];
        PathRouter.segment[1] = start[1];
        PathRouter.segment[2] = dest[0];
        PathRouter.segment[3] = dest[1];
        int n = 0;
        for (int i = 0; i < 16; ++i) {
            PathRouter.point[0] = this.forwardWaypoints[i].x;
            PathRouter.point[1] = this.forwardWaypoints[i].y;
            if (isRightOf(PathRouter.segment, PathRouter.point)) {
                ++n;
            }
        }
        // The origin (0,0) is the reference point for deciding which side counts.
        PathRouter.point[0] = 0.0f;
        PathRouter.point[1] = 0.0f;
        return isRightOf(PathRouter.segment, PathRouter.point) ? (n > 8) : (n < 8);
    }
    
    private static synchronized void createInstance() {
        PathRouter.instance = new PathRouter();
    }
    
    public static PathRouter getInstance() {
        if (PathRouter.instance == null) {
            createInstance();
        }
        return PathRouter.instance;
    }
    
    public final void addEmitter(final ParticleEmitter particleEmitter) {
        this.emitters.add(particleEmitter);
    }
    
    /**
     * A mover whose waypointIndex is -1 is new and gets an entry leg; any other mover continues on
     * its ring. The default curve uses the midpoint of start and dest as control and dest as end,
     * so the leg is straight.
     */
    public final float[] route(final float[] start, final float[] dest, final ScreenEdgeMover screenEdgeMover) {
        // These strings appear only in the log messages written when no entry waypoint is found.
        final String startInfo = " Start point: " + start[0] + " ; " + start[1] + "\n";
        final String routeInfo = startInfo + " Dest  point: " + dest[0] + " ; " + dest[1] + "\n";
        PathRouter.travelLine[0] = start[0];
        PathRouter.travelLine[1] = start[1];
        PathRouter.travelLine[2] = dest[0];
        PathRouter.travelLine[3] = dest[1];
        PathRouter.segment[0] = (start[0] + dest[0]) / 2.0f;
        PathRouter.segment[1] = (start[1] + dest[1]) / 2.0f;
        PathRouter.segment[2] = dest[0];
        PathRouter.segment[3] = dest[1];
        int n;
        if (screenEdgeMover.waypointIndex != -1) {
            n = 1;
        }
        else {
            n = 0;
        }
        if (n != 0) {
            // Forward: if the next waypoint is not on the positive side of the travel line, the
            // curve aims at it with the following turn point as control. Otherwise the straight
            // leg to dest is kept. This branch changes neither waypointIndex nor forward.
            if (screenEdgeMover.forward) {
                this.nextForwardPoint(screenEdgeMover.waypointIndex, PathRouter.point);
                if (isRightOf(PathRouter.travelLine, PathRouter.point)) {
                    final int index = screenEdgeMover.waypointIndex;
                    neighbor[0] = this.forwardTurnPoints[nextIndex(index)].x;
                    neighbor[1] = this.forwardTurnPoints[nextIndex(index)].y;
                    PathRouter.segment[0] = PathRouter.neighbor[0];
                    PathRouter.segment[1] = PathRouter.neighbor[1];
                    PathRouter.segment[2] = PathRouter.point[0];
                    PathRouter.segment[3] = PathRouter.point[1];
                    return PathRouter.segment;
                }
                return PathRouter.segment;
            }
            else {
                // Backward mirrors the forward case with the sides swapped. A previous waypoint on
                // the non-positive side keeps the straight leg; otherwise the curve aims at that
                // waypoint with the preceding turn point as control.
                this.previousBackwardPoint(screenEdgeMover.waypointIndex, PathRouter.point);
                if (isRightOf(PathRouter.travelLine, PathRouter.point)) {
                    return PathRouter.segment;
                }
                final int index = screenEdgeMover.waypointIndex;
                neighbor[0] = this.backwardTurnPoints[previousIndex(index)].x;
                neighbor[1] = this.backwardTurnPoints[previousIndex(index)].y;
                PathRouter.segment[0] = PathRouter.neighbor[0];
                PathRouter.segment[1] = PathRouter.neighbor[1];
                PathRouter.segment[2] = PathRouter.point[0];
                PathRouter.segment[3] = PathRouter.point[1];
                return PathRouter.segment;
            }
        }
        else {
            // New mover: the ring comes from isForwardRoute and the entry point from findWaypoint.
            if (this.isForwardRoute(start, dest)) {
                final int waypoint = this.findWaypoint(start, true);
                // With no matching waypoint, the inputs are logged and the straight leg to dest is
                // returned. The mover's ring state is left untouched.
                if (waypoint < 0) {
                    GeomUtil.logMessage(routeInfo);
                    GeomUtil.logMessage(" Start point after: " + start[0] + " ; " + start[1]);
                    PathRouter.segment[0] = (start[0] + dest[0]) / 2.0f;
                    PathRouter.segment[1] = (start[1] + dest[1]) / 2.0f;
                    PathRouter.segment[2] = dest[0];
                    PathRouter.segment[3] = dest[1];
                    return PathRouter.segment;
                }
                // The control point is halfway between start and the entry waypoint, so this leg
                // is a straight line to that waypoint.
                PathRouter.segment[0] = (this.forwardWaypoints[waypoint].x + start[0]) / 2.0f;
                PathRouter.segment[1] = (this.forwardWaypoints[waypoint].y + start[1]) / 2.0f;
                PathRouter.segment[2] = this.forwardWaypoints[waypoint].x;
                PathRouter.segment[3] = this.forwardWaypoints[waypoint].y;
                screenEdgeMover.forward = true;
                // Storing waypoint - 1 makes nextForwardPoint on the next call yield the entry
                // waypoint; for example, entry 5 stores 4. The backward branch mirrors this with +
                // 1 and previousBackwardPoint.
                screenEdgeMover.waypointIndex = waypoint - 1;
            }
            else {
                final int waypoint = this.findWaypoint(start, false);
                if (waypoint < 0) {
                    GeomUtil.logMessage(routeInfo);
                    GeomUtil.logMessage(" Start point after: " + start[0] + " ; " + start[1]);
                    GeomUtil.logMessage(" Dest  point after: " + dest[0] + " ; " + dest[1]);
                    PathRouter.segment[0] = (start[0] + dest[0]) / 2.0f;
                    PathRouter.segment[1] = (start[1] + dest[1]) / 2.0f;
                    PathRouter.segment[2] = dest[0];
                    PathRouter.segment[3] = dest[1];
                    return PathRouter.segment;
                }
                PathRouter.segment[0] = (this.backwardWaypoints[waypoint].x + start[0]) / 2.0f;
                PathRouter.segment[1] = (this.backwardWaypoints[waypoint].y + start[1]) / 2.0f;
                PathRouter.segment[2] = this.backwardWaypoints[waypoint].x;
                PathRouter.segment[3] = this.backwardWaypoints[waypoint].y;
                screenEdgeMover.forward = false;
                screenEdgeMover.waypointIndex = waypoint + 1;
            }
            return PathRouter.segment;
        }
    }
    
    public final void spawnMovers() {
        // Needs CityManager's current city; its tile bounds decide where targets are placed.
        this.bounds = CityManager.getInstance().currentCity.tileBounds;
        final boolean[] usedBackward = new boolean[16];
        final boolean[] usedForward = new boolean[16];
        // At most 6 of each ring's 16 indices are ever taken, so unused ones always remain and the
        // retry loops below keep drawing until they hit one.
        for (int i = 0; i < 6; ++i) {
            final ScreenEdgeMover screenEdgeMover = new ScreenEdgeMover(3);
            boolean forward;
            if (MathUtil.randomIntInRange(0, 2) == 0) {
                forward = true;
            }
            else {
                forward = false;
            }
            int index;
            if (forward) {
                do {
                    index = MathUtil.randomIntInRange(0, 16);
                } while (usedForward[index]);
                usedForward[index] = true;
            }
            else {
                do {
                    index = MathUtil.randomIntInRange(0, 16);
                } while (usedBackward[index]);
                usedBackward[index] = true;
            }
            final PathRouter router = getInstance();
            screenEdgeMover.waypointIndex = index;
            screenEdgeMover.forward = forward;
            Point2 startPoint;
            if (screenEdgeMover.forward) {
                startPoint = router.forwardWaypoints[index];
            }
            else {
                startPoint = router.backwardWaypoints[index];
            }
            screenEdgeMover.setPositionXY(startPoint.x, startPoint.y);
            final int[] area = router.bounds;
            // randomEdgePosition receives the x origin and width, then the y origin and height,
            // taken from bounds. It writes the result into targetPos, which route then reads as
            // dest.
            GeomUtil.randomEdgePosition(area[0], area[2] - area[0], area[1], area[3] - area[1], 0, screenEdgeMover.targetPos);
            CityManager.getInstance().currentCity.addEntity(screenEdgeMover);
            // route takes arrays, so the mover's current position is packed into one here.
            final float[] position = { screenEdgeMover.getX(), screenEdgeMover.getY() };
            final float[] curve = getInstance().route(position, screenEdgeMover.targetPos, screenEdgeMover);
            // The start and the curve points are truncated to int before the heading is computed.
            final int x0 = (int)screenEdgeMover.getX();
            final int y0 = (int)screenEdgeMover.getY();
            final int x1 = (int)curve[0];
            final int y1 = (int)curve[1];
            final int x2 = (int)curve[2];
            final int y2 = (int)curve[3];
            // Heading is taken from the curve start towards a point a short step along it.
            MathUtil.setQuadraticBezier(x0, y0, x1, y1, x2, y2, 0.0f);
            final float startX = MathUtil.getBezierX();
            final float startY = MathUtil.getBezierY();
            // One sixteenth of the way along the curve.
            MathUtil.setQuadraticBezier(x0, y0, x1, y1, x2, y2, 1.0f / 16);
            // The angle between the two curve samples is converted with 180/π to degrees for
            // setRotationZ.
            screenEdgeMover.setRotationZ(GeomUtil.angleBetween(startX, startY, MathUtil.getBezierX(),
                    MathUtil.getBezierY()) * 180.0f / (float) Math.PI);
            screenEdgeMover.start((int)curve[0], (int)curve[1], (int)curve[2], (int)curve[3]);
            // The state changes last, once the position, rotation and curve are all set.
            screenEdgeMover.changeState(new SceneStepState(screenEdgeMover));
        }
    }
}
