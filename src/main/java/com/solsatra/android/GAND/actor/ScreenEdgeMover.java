/*
 * An emitter that travels between random points on the edge of the PathRouter's bounds rectangle.
 * The constructor registers it with the shared router, and loadFromTags puts it in a
 * SceneStepState. On arrival, moveTowardTarget jumps the emitter to a fresh edge point, picks a
 * second edge point as targetPos and starts a path there. While under way, it instead steps
 * waypointIndex forward or back and asks the router for the next leg. The router's segment and
 * point arrays and GeomUtil.tmpFloats are shared static scratch buffers.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.ui.state.SceneStepState;

public final class ScreenEdgeMover extends ParticleEmitter
{
	public int waypointIndex;
	public boolean forward;
	public float[] targetPos;

	public ScreenEdgeMover(int value)
	{
		super(3);
		waypointIndex = -1;
		this.targetPos = new float[2];
		buildShadow();
		PathRouter.getInstance().addEmitter(this);
	}

	@Override
	public final void loadFromTags(RecordStore tags)
	{
		super.loadFromTags(tags);
		changeState(new SceneStepState(this));
	}

	public final void moveTowardTarget()
	{
		// If we are at our destination, get a new destination.
		if ((targetX == targetPos[0]) && (targetY == targetPos[1]))
		{
			// Reset to -1, the value the constructor also sets, before a new trip begins.
			this.waypointIndex = -1;
			PathRouter router = PathRouter.getInstance();
			int[] bounds = router.bounds;
			// bounds is read as minX, minY, maxX, maxY and passed as x, width, y, height. The
			// first edge point lands in tmpFloats and becomes the new position, and the second
			// lands in targetPos.
			GeomUtil.randomEdgePosition(bounds[0], bounds[2] - bounds[0], bounds[1], bounds[3] - bounds[1], 0, GeomUtil.tmpFloats);
			setPositionXY(GeomUtil.tmpFloats[0], GeomUtil.tmpFloats[1]);
			GeomUtil.randomEdgePosition(bounds[0], bounds[2] - bounds[0], bounds[1], bounds[3] - bounds[1], 0, targetPos);
			// If start and target share an x, the target's x is moved to the opposite side; for
			// example, both at bounds[0] moves the target to bounds[2]. After this check and the y
			// check below, the two points differ in both coordinates.
			if (GeomUtil.tmpFloats[0] == targetPos[0])
			{
				if (targetPos[0] == bounds[0])
					targetPos[0] = bounds[2];
				else
					targetPos[0] = bounds[0];
			}
			if (GeomUtil.tmpFloats[1] == targetPos[1])
			{
				if (targetPos[1] == bounds[1])
					targetPos[1] = bounds[3];
				else
					targetPos[1] = bounds[1];
			}

			float[] from = GeomUtil.tmpFloats;
			float[] targetPoint = targetPos;

			// Loads the straight start-to-target segment into the router's static buffer for the
			// side test below.
			PathRouter.segment[0] = from[0];
			PathRouter.segment[1] = from[1];
			PathRouter.segment[2] = targetPoint[0];
			PathRouter.segment[3] = targetPoint[1];

			PathRouter.point[0] = router.forwardWaypoints[0].x;
			PathRouter.point[1] = router.forwardWaypoints[0].y;

			// Does the segment leave route points on both of its sides?
			int crosses = 0;
			// Assumes router.forwardWaypoints holds at least 16 points.
			boolean firstSide = PathRouter.isRightOf(PathRouter.segment, PathRouter.point);
			int k = 1;

			while (k < 16)
			{
				PathRouter.point[0] = router.forwardWaypoints[k].x;
				PathRouter.point[1] = router.forwardWaypoints[k].y;
				if (firstSide != PathRouter.isRightOf(PathRouter.segment, PathRouter.point))
				{
					crosses = 1;
					break;
				}
				k += 1;
			}

			// When route points lie on both sides, the first four values from router.route go to
			// start. Otherwise start gets the midpoint and then the target. The cast happens
			// before the division, so start x values of 10 and 25 give (35)/2 = 17.
			if (crosses != 0)
			{
				float[] route = router.route(GeomUtil.tmpFloats, targetPos, this);
				start((int) route[0], (int) route[1], (int) route[2], (int) route[3]);
			}
			else
				start((int)(GeomUtil.tmpFloats[0] + targetPos[0]) / 2, (int)(GeomUtil.tmpFloats[1] + targetPos[1]) / 2, (int)targetPos[0], (int)targetPos[1]);

		}
		else
		{
			PathRouter router = PathRouter.getInstance();
			// forward decides whether nextIndex or previousOf advances waypointIndex; the leg is
			// then routed from the current targetX, targetY to the unchanged targetPos.
			if (forward)
				waypointIndex = PathRouter.nextIndex(waypointIndex);
			else
				waypointIndex = PathRouter.previousOf(waypointIndex);
			float[] route = router.route(new float[]{targetX, targetY}, targetPos, this);
			start((int) route[0], (int) route[1], (int) route[2], (int) route[3]);
		}
	}
}
