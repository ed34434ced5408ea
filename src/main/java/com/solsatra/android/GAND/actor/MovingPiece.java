/*
 * Moves one piece over the tile board. Each frame, select handles device and camera gating, fades,
 * hovering, the shadow and hint sprites. updateState runs an integer state machine: 0 slides
 * straight, 1 follows a turning arc, 5 rides the slope of a captured tile's actor, 6 runs a turn
 * backwards, and 7 carries the piece sideways over a burning tile. When a slide reaches the goal
 * point currentPos, advanceSlide picks destDir, claims the tiles the move will cross with
 * putOccupant, and may start an arc. Each finished move calls syncBoard so settleOnBoard and
 * setAnchor can compute the next anchor tile and goal. The integer state is separate from the
 * behaviour object set by changeState, which first drops every claim through releasePieces.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.stage.DirectionChooser;
import com.solsatra.android.GAND.stage.PathListener;
import com.solsatra.android.GAND.control.PieceController;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.ShadowBox;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.marker.PieceMarker;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.ActorBehavior;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.CountdownBehavior;
import com.solsatra.android.GAND.scene.MoveBehavior;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;

public class MovingPiece extends GameEntity implements TimerCallback
{
	private static Indicator sharedSprite;
	/**
	 * Hover heights for special pieces, indexed by playerIndex - 1 in select, so only playerIndex
	 * 1 or 2 stays in bounds there.
	 */
	private static int rangeSteps[] = { 70, 210 };
	/**
	 * Heading in degrees for each direction 0..3; rotateTo and the arc states turn these into the
	 * velocity and Z rotation.
	 */
	public static int directionAngles[] = new int[] { 45, 135, 225, 315 };
	/**
	 * Maps a direction to its index in a tile group in pieceAt: direction 0 uses group[1], 1 uses
	 * group[0], 2 uses group[2] and 3 uses group[3].
	 */
	private static int staticSlots[] = { 1, 0, 2, 3 };

	// pathSlots[direction][i] = i-th tile of the group to cross when turning
	private static int pathSlots[][] = new int[4][3];

	// rotationSequence[from][to] = start and end angle of the turning arc
	private static int rotationSequence[][][] = new int[4][4][2];

	/**
	 * Shared scratch buffer returned by cornerOffsets; the next call overwrites it, so callers
	 * copy the values out at once.
	 */
	private static float tmpValues[] = new float[4];
	public static boolean creatingSprite;

	public boolean halted;
	public DirectionChooser slotChooser;
	/**
	 Told when the piece's countdown state starts and ends (CountdownBehavior); a stage's handler
	 registers itself here.
	 */
	public PathListener slotListener;
	public PieceController controller;
	/**
	 * Milliseconds of the last frame that lay beyond a reached goal or arc end; select adds them
	 * to the next frame's elapsed time so the motion keeps its speed.
	 */
	private int pendingMovementTime;
	/**
	 * Piece position without the sideways bump while state 7 carries it; the bump is added to this
	 * on every step.
	 */
	private float savedXpos[];
	/**
	 * Tile beyond a turn in the previous direction, claimed together with the three group tiles in
	 * pathSlots.
	 */
	private BoardTile nextPiece;
	public float rotationStep;
	public float targetAngle;
	private boolean rotationActive;
	/**
	 * Horizontal run per unit of height on the captured tile's slope; state 5 divides the X step
	 * by it to get the Z step.
	 */
	private float slopeRatio;
	/**
	 * Height at which the climb in state 5 levels off, taken from the upper end of the slope.
	 */
	private float exitZExtra;
	/**
	 * X coordinate where state 5 stops running level and starts to descend.
	 */
	private float exitGoalX;
	/**
	 * Slope tilt in degrees. It is applied negated while climbing and as is while descending.
	 */
	private float exitSlopeAngle;
	public NodeRenderer shadowSprite;
	/**
	 * Previous current tile of a piece with a shadow, kept claimed after moveToPiece until the
	 * piece moves again or releasePieces runs.
	 */
	private BoardTile savedPiece;
	public boolean hasShadow;
	public boolean slotLocked;
	public int playerIndex;
	public TransformedSprite hintSprite;
	public TransformedSprite secondHint;
	public float rotationSpeed;

	/**
	 Timeout of the fade in / fade out
	 */
	private int fadeDuration;

	public ShadowBox shadowBox;
	public boolean specialPiece;
	/**
	 * Radius of the turning arc passed to setPointOnCircle. A next-direction turn, a
	 * previous-direction turn and a U-turn each use their own value, and -1 is used when the turn
	 * is none of these.
	 */
	private float rotationCenterDiffZ;
	public BoardTile currentPiece;
	public boolean onTrack;
	/**
	 * Remaining distance of a state 7 carry. It starts at 181.0194 and drops by rotationSpeed per
	 * second.
	 */
	private float carryHeight;
	public Timer tween;
	public BoardTile anchorPiece;
	public ParticleEmitter sparticle;
	public PieceMarker highlightedPieces;
	private ArrayList<Integer> freeSlots = new ArrayList<Integer>();
	/**
	 * Tiles claimed for the current move: two for a straight move, a next-direction turn or a
	 * U-turn, and three for a previous-direction turn. releaseClaims clears every slot.
	 */
	private BoardTile selectedPieces[] = new BoardTile[3];

	public int direction = 0;
	public int destDir = -1;
	/**
	 * Units per second along the current heading, set by updateVelocity.
	 */
	private Vec2 ongoingVelocity = new Vec2();
	private boolean queueRemoval = false;
	private boolean initialFadeIn = false;
	/**
	 * Goal point of the current slide: the anchor tile's corner from cornerOffsets. Reaching it
	 * triggers the next move decision.
	 */
	private float currentPos[] = new float[2];
	/**
	 * Centre of the turning arc, worked out in advanceSlide when a turn starts.
	 */
	private float rotationCenter[] = new float[2];
	/**
	 * -1 before setup, then 0, 1, 5, 6 or 7 as handled by updateState.
	 */
	public int state = -1;
	/**
	 * Start and end angles of the arc in degrees, from rotationSequence[direction][destDir].
	 */
	private float fromAngle = 0;
	private float toAngle = 0;
	/**
	 * Total time of the arc in ms. pendingMs counts down from it in state 1 and back up in state
	 * 6.
	 */
	private int ongoingPerimeterMs = 0;
	private int pendingMs = 0;
	private Vec2 tmpVec = new Vec2();
	public boolean detached = false;
	public boolean frozen = false;
	/**
	 * Phase of the slope ride in state 5: 0 climbing, 1 level at exitZExtra, 2 descending.
	 */
	private int exitStatus = 0;
	/**
	 * Frame time collected while the piece was gated or not drawn; it is handed over in one step
	 * the next time the piece updates.
	 */
	private int accumulatedTime = 0;

	/**
	 * Fills the arc angles for every pair of different directions. Same-direction entries stay {0,
	 * 0}, which is fine because a straight move never starts an arc. Worked case: direction 0
	 * turning to 1 sweeps from 315 to 45 degrees.
	 */
	static
	{
		rotationSequence[0][3] = new int[] { 135, 45 };
		rotationSequence[0][1] = new int[] { 315, 45 };
		rotationSequence[0][2] = new int[] { 135, -45 };
		rotationSequence[1][0] = new int[] { 225, 135 };
		rotationSequence[1][2] = new int[] { 45, 135 };
		rotationSequence[1][3] = new int[] { 225, 45 };
		rotationSequence[2][1] = new int[] { 315, 225 };
		rotationSequence[2][3] = new int[] { 135, 225 };
		rotationSequence[2][0] = new int[] { 315, 135 };
		rotationSequence[3][2] = new int[] { 45, 315 };
		rotationSequence[3][0] = new int[] { 225, 315 };
		rotationSequence[3][1] = new int[] { 45, -135 };
		pathSlots[0] = new int[] { 1, 3, 2 };
		pathSlots[1] = new int[] { 0, 1, 3 };
		pathSlots[2] = new int[] { 2, 0, 1 };
		pathSlots[3] = new int[] { 3, 2, 0 };
		creatingSprite = false;
	}

	public MovingPiece(GameWorld scene)
	{
		TileMap nTileMap = scene.tileMap;
		this.scene = scene;
		// Starts at the centre coordinates of tile (0,0). setPositionXY does nothing until
		// currentPiece is set, so this call has no effect while currentPiece is still null.
		setPositionXY(nTileMap.getTile(0, 0).coords[2], nTileMap.getTile(0, 0).coords[3]);
		radius = 100;
	}

	/**
	 * True when to follows from in the cycle 0, 1, 2, 3, 0; for example isNextDirection(3, 0) is
	 * true. Out-of-range from gives false.
	 */
	private static boolean isNextDirection(int from, int to)
	{
		int next = -1;
		switch (from)
		{
			case 0:
				next = 1;
				break;
			case 1:
				next = 2;
				break;
			case 2:
				next = 3;
				break;
			case 3:
				next = 0;
				break;
			default:
				break;
		}
		return next == to;
	}

	/**
	 * True when to comes before from in the same cycle; for example isPrevDirection(0, 3) is true.
	 */
	private static boolean isPrevDirection(int from, int to)
	{
		int prev = -1;
		switch (from)
		{
			case 0:
				prev = 3;
				break;
			case 1:
				prev = 0;
				break;
			case 2:
				prev = 1;
				break;
			case 3:
				prev = 2;
				break;
			default:
				break;
		}
		return prev == to;
	}

	private static boolean isOpposite(int from, int to)
	{
		return (TileMap.opposite(from) == to);
	}

	/**
	 * Keeps the shadow under the piece using bone 1 of both models. Over a vertical-kind tile the
	 * piece is deactivated and the shadow copies its position and Z rotation directly.
	 */
	private void updateShadow(int timePassed)
	{
		Vector3 offset = mainLayer.node.getBoneOffset(1);
		float actorX = offset.values[0];
		float actorY = offset.values[1];
		float actorZ = offset.values[2];
		Vector3 offset2 = shadowSprite.node.getBoneOffset(1);
		TileMap nTileMap = scene.tileMap;
		GameWorld.snapToTile(getX(), getY());
		if (nTileMap.findOpenTile(nTileMap.getTile(GameWorld.tileX, GameWorld.tileY)).isVerticalKind(nTileMap))
		{
			setActive(false);
			shadowSprite.translate(actorX, actorY, actorZ);
			shadowSprite.rotate(getRotationZ());
		}
		else
		{
			// Turns the shadow by the angle, in degrees, of the vector from the shadow's bone to
			// the piece's bone.
			float angleDifference = GeomUtil.angleOf(offset.values[0] - offset2.values[0], offset.values[1] - offset2.values[1]) * 180.0f
					/ MathUtil.piApprox;
			shadowSprite.rotate(angleDifference);
			shadowSprite.translate(actorX, actorY, actorZ);
			if (!isNearGoal(getX(), getY()) || state == 1)
			{
				// Let the shadow's slope tilt follow the piece
				shadowSprite.setRotationY((mainLayer.node.rotation.values[1] - shadowSprite.node.rotation.values[1]) * timePassed / 1000.0f
						+ shadowSprite.node.rotation.values[1]);
			}
		}
	}

	/**
	 * Advances a straight slide by velocity times time. If the tile ahead can't take the piece,
	 * nothing moves this frame. On reaching the goal point it decides the next move, claims its
	 * tiles and either snaps on or starts an arc. If the claims fail, the piece stays where it is
	 * and tries again next frame.
	 */
	private void advanceSlide(int timePassed)
	{
		float timeRatio = timePassed / 1000.0f;
		float velocityDeltaX = ongoingVelocity.x * timeRatio;
		float velocityDeltaY = timeRatio * ongoingVelocity.y;
		GameWorld scene = this.scene;
		float nextX = getX() + velocityDeltaX;
		float nextY = getY() + velocityDeltaY;

		GameWorld.snapToTile(nextX, nextY);
		BoardTile futureTile = scene.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);

		// onTrack mirrors whether the current tile is frozen and is refreshed every slide step.
		onTrack = currentPiece.isFrozen();

		if (futureTile.canPlace(this))
		{
			if (isNearGoal(nextX, nextY))
			{
				if (destDir == -1)
				{
					chooseInitialDirection();
				}
				boolean endExitPath;
				// Straight move: claim the anchor and the tile ahead of it, snap to the goal,
				// recompute the anchor with syncBoard, then clear destDir so a new direction is
				// picked at the next goal.
				if (direction == destDir)
				{
					boolean canEnterLeavingPiece = false;
					BoardTile leavingPiece = anchorPiece;
					int direction2 = direction;
					if (leavingPiece.canPlace(this))
					{
						BoardTile enteringPiece = CityManager.getInstance().currentCity.tileMap.getDirectionalTile(leavingPiece, direction2);
						if (enteringPiece.canPlace(this))
						{
							canEnterLeavingPiece = true;
							selectedPieces[0] = leavingPiece;
							selectedPieces[1] = enteringPiece;
							leavingPiece.putOccupant(this, playerIndex);
							enteringPiece.putOccupant(this, playerIndex);
						}
					}
					if (canEnterLeavingPiece)
					{
						setPositionXY(currentPos[0], currentPos[1]);
						moveToPiece(anchorPiece);
						setState(0);
						syncBoard();
						chooseTargetDirection(-1);
					}
					endExitPath = false;
				}
				else if (isPrevDirection(direction, destDir))
				{
					boolean ok = false;
					BoardTile leavingPiece = anchorPiece;
					int direction2 = direction;
					TileMap boardTiles = CityManager.getInstance().currentCity.tileMap;
					BoardTile thistileGroup[] = boardTiles.getTileGroup(boardTiles.findOpenTile(leavingPiece));
					boolean ok2 = true;
					// A previous-direction turn crosses three tiles of the anchor's group in
					// pathSlots order. Every one must be free before anything is claimed, so a
					// partial claim can't be left behind.
					for (int i = 0; i < pathSlots[direction2].length; i++)
					{
						if (!thistileGroup[pathSlots[direction2][i]].canPlace(this))
						{
							ok2 = false;
							break;
						}
					}
					if (ok2)
					{
						// The exit tile is the neighbour, in destDir, of the last group tile
						// crossed.
						nextPiece = CityManager.getInstance().currentCity.tileMap.getDirectionalTile(thistileGroup[pathSlots[direction2][2]], destDir);
						if (nextPiece.canPlace(this))
						{
							ok = true;
							final int len = pathSlots[direction2].length;
							for (int i = 0; i < len; i++)
							{
								BoardTile thispiece = thistileGroup[pathSlots[direction2][i]];
								selectedPieces[i] = thispiece;
								thispiece.putOccupant(this, playerIndex);
							}
							nextPiece.putOccupant(this, playerIndex);
						}
					}
					if (ok)
					{
						setState(1);
						endExitPath = true;
					}
					else
					{
						endExitPath = false;
					}
				}
				else if (isOpposite(direction, destDir))
				{
					// A U-turn enters the tile in direction (direction + 3) % 4, the previous
					// direction; for direction 0 that is 3.
					BoardTile enteringPiece = CityManager.getInstance().currentCity.tileMap.getDirectionalTile(anchorPiece, (direction + 4 - 1) % 4);
					if (enteringPiece.canPlace(this) && anchorPiece.canPlace(this))
					{
						anchorPiece.putOccupant(this, playerIndex);
						enteringPiece.putOccupant(this, playerIndex);
						selectedPieces[0] = anchorPiece;
						selectedPieces[1] = enteringPiece;
						setState(1);
						endExitPath = true;
					}
					else
					{
						endExitPath = false;
					}
				}
				else if (isNextDirection(direction, destDir))
				{
					BoardTile enteringPiece = CityManager.getInstance().currentCity.tileMap.getDirectionalTile(anchorPiece, destDir);
					if (enteringPiece.canPlace(this) && anchorPiece.canPlace(this))
					{
						BoardTile leavingPiece = anchorPiece;
						leavingPiece.putOccupant(this, playerIndex);
						enteringPiece.putOccupant(this, playerIndex);
						selectedPieces[0] = leavingPiece;
						selectedPieces[1] = enteringPiece;
						setState(1);
						endExitPath = true;
					}
					else
					{
						endExitPath = false;
					}
				}
				else
				{
					endExitPath = false;
				}
				if (endExitPath)
				{
					// Part of this frame spent beyond the goal: overshoot divided by step length,
					// times the frame time. Overshooting by 4 units on a 10-unit, 100 ms step
					// carries 40 ms into the next frame.
					pendingMovementTime = (int) Math.abs((currentPos[0] - nextX) / velocityDeltaX * timePassed);

					BoardTile leavingPiece = anchorPiece;
					setPositionXY(currentPos[0], currentPos[1]);
					fromAngle = rotationSequence[direction][destDir][0];
					toAngle = rotationSequence[direction][destDir][1];
					rotationCenterDiffZ = isNextDirection(direction, destDir) ? 62.009697f : isPrevDirection(direction, destDir) ? 117.936874f
							: isOpposite(direction, destDir) ? 28.5f : -1;
					// Left and right turns sweep a quarter circle and U-turns a half, so the time
					// is arc length divided by speed, in ms.
					int segments = isOpposite(direction, destDir) ? 2 : 4;
					int totalMsToGo = (int) (2.0f * MathUtil.piApprox * rotationCenterDiffZ / segments / rotationSpeed * 1000.0f);
					ongoingPerimeterMs = totalMsToGo;
					pendingMs = ongoingPerimeterMs;
					if (isNextDirection(direction, destDir))
					{
						// Next-direction turns pivot 64 units off the anchor's centre, on the axis
						// chosen by the current direction.
						rotationCenter[0] = anchorPiece.coords[2];
						rotationCenter[1] = anchorPiece.coords[3];
						switch (direction)
						{
							case 0:
								rotationCenter[0] -= 64.0f;
								break;

							case 1:
								rotationCenter[1] -= 64.0f;
								break;

							case 2:
								rotationCenter[0] += 64.0f;
								break;

							case 3:
								rotationCenter[1] += 64.0f;
								break;

							default:
								break;
						}
					}
					else if (isPrevDirection(direction, destDir))
					{
						TileMap boardTiles = CityManager.getInstance().currentCity.tileMap;
						BoardTile thistileGroup[] = boardTiles.getTileGroup(boardTiles.findOpenTile(anchorPiece));

						// Previous-direction turns pivot around a group tile picked by direction
						// (0 to slot 0, 1 to 2, 2 to 3, 3 to 1), again offset by 64 units.
						int slot = -1;
						switch (direction)
						{
							case 0:
								slot = 0;
								break;
							case 1:
								slot = 2;
								break;
							case 2:
								slot = 3;
								break;
							case 3:
								slot = 1;
								break;
							default:
								break;
						}
						rotationCenter[0] = thistileGroup[slot].coords[2];
						rotationCenter[1] = thistileGroup[slot].coords[3];
						switch (direction)
						{
							case 0:
								rotationCenter[1] -= 64.0f;
								break;

							case 1:
								rotationCenter[0] += 64.0f;
								break;

							case 2:
								rotationCenter[1] += 64.0f;
								break;

							case 3:
								rotationCenter[0] -= 64.0f;
								break;

							default:
								break;
						}

					}
					else if (isOpposite(direction, destDir))
					{
						rotationCenter[0] = anchorPiece.coords[2];
						rotationCenter[1] = anchorPiece.coords[3];
						switch (direction)
						{
							case 0:
								rotationCenter[1] -= 64.0f;
								break;

							case 1:
								rotationCenter[0] += 64.0f;
								break;

							case 2:
								rotationCenter[1] += 64.0f;
								break;

							case 3:
								rotationCenter[0] -= 64.0f;
								break;

							default:
								break;
						}
					}
					moveToPiece(leavingPiece);
				}
			}
			else
			{
				// Non-special pieces entering a captured tile switch to state 5. The slope comes
				// from two node positions on the tile's actor; the node indices depend on whether
				// the piece faces direction 2.
				if (futureTile.isCaptured() && !specialPiece)
				{
					// Entering a captured tile: follow the slope of its actor
					exitStatus = 0;
					BoardActor trap = (BoardActor) futureTile.link;
					boolean mirrored = (direction == 2);
					float xa[] = trap.getNodePosition(mirrored ? 6 : 13);
					float pared_ax = xa[0];
					float pared_ay = xa[1];
					float pared_az = xa[2];
					float xb[] = trap.getNodePosition(mirrored ? 7 : 12);
					float pared_bx = xb[0];
					float pared_by = xb[1];
					float pared_bz = xb[2];
					float len = GeomUtil.distance3D(pared_ax, pared_ay, pared_az, pared_bx, pared_by, pared_bz);
					// Angle between the slope and its horizontal projection. The second distance
					// reuses pared_az for both ends, so it measures only the horizontal run.
					exitSlopeAngle = (float) (Math.acos(GeomUtil.distance3D(pared_ax, pared_ay, pared_az, pared_bx, pared_by, pared_az) / len)
							/ Math.PI * 180.0);
					exitZExtra = pared_bz;
					exitGoalX = trap.getNodePosition(mirrored ? 8 : 11)[0];
					// Example: a run of 40 over a rise of 20 gives 2, so a 6-unit X step changes Z
					// by 3.
					slopeRatio = Math.abs(pared_ax - pared_bx) / Math.abs(pared_az - pared_bz);
					setRotationY(-exitSlopeAngle);
					state = 5;
				}

				setPositionXY(nextX, nextY);
				// Moves to the new tile only when it differs from both the current tile and the
				// anchor.
				if (currentPiece != futureTile && futureTile != anchorPiece)
				{
					moveToPiece(futureTile);
				}
			}
		}
	}

	/**
	 * Returns the tile of the group around tile that faces dir, through staticSlots; -1 is treated
	 * as direction 0.
	 */
	public static BoardTile pieceAt(int dir, BoardTile tile)
	{
		BoardTile[] thistileGroup = CityManager.getInstance().currentCity.tileMap.getTileGroup(tile);
		int slot = dir == -1 ? 0 : dir;
		return thistileGroup[staticSlots[slot]];
	}

	/**
	 * Corner point of a tile for a facing, built from two fixed offsets. For facing 0 the net
	 * shift is (-20.20081, -43.79919) from the tile centre.
	 */
	private static float[] cornerOffsets(BoardTile tile, int facing)
	{
		tmpValues[0] = tile.coords[2];
		tmpValues[1] = tile.coords[3];

		switch (facing)
		{
			case 0:
				tmpValues[0] += 11.79919f;
				tmpValues[1] -= 11.79919f;
				break;
			case 1:
				tmpValues[0] += 11.79919f;
				tmpValues[1] += 11.79919f;
				break;
			case 2:
				tmpValues[0] -= 11.79919f;
				tmpValues[1] += 11.79919f;
				break;
			case 3:
				tmpValues[0] -= 11.79919f;
				tmpValues[1] -= 11.79919f;
				break;
			default:
				break;
		}
		switch (facing)
		{
			case 0:
				tmpValues[0] -= 32.0f;
				tmpValues[1] -= 32.0f;
				break;
			case 1:
				tmpValues[0] += 32.0f;
				tmpValues[1] -= 32.0f;
				break;
			case 2:
				tmpValues[0] += 32.0f;
				tmpValues[1] += 32.0f;
				break;
			case 3:
				tmpValues[0] -= 32.0f;
				tmpValues[1] += 32.0f;
				break;
			default:
				break;
		}
		return tmpValues;
	}

	private void rotateTo(float angle)
	{
		setRotationZ(angle);
		updateVelocity();
	}

	/**
	 * Removes the particle emitter and stops the tween; used when the tween expires and when
	 * removal starts.
	 */
	private void releaseResources()
	{
		particleController.removeActor(sparticle);
		sparticle = null;
		if (tween != null)
		{
			tween.reset();
			tween = null;
		}
	}

	/**
	 * Time elapsed along the arc, capped at the full duration once pendingMs reaches zero or
	 * below.
	 */
	private int progressTicks()
	{
		return isArrived() ? ongoingPerimeterMs : ongoingPerimeterMs - pendingMs;
	}

	private boolean isArrived()
	{
		return pendingMs <= 0;
	}

	private void notifySlot()
	{
		savedPiece.putOccupant(this, playerIndex);
	}

	/**
	 * Frees every tile in selectedPieces for this player and empties the slots.
	 */
	private void releaseClaims()
	{
		for (int i = 0; i < selectedPieces.length; i++)
		{
			if (selectedPieces[i] != null)
			{
				selectedPieces[i].putOccupant(null, playerIndex);
				selectedPieces[i] = null;
			}
		}
	}

	public static Indicator getSprite()
	{
		return sharedSprite;
	}

	/**
	 * True once the next point has reached or passed the goal on both axes, judged by the goal
	 * offset no longer sharing the velocity's sign.
	 */
	private boolean isNearGoal(float nextX, float nextY)
	{
		return !MathUtil.sameSign(currentPos[0] - nextX, ongoingVelocity.x) && !MathUtil.sameSign(currentPos[1] - nextY, ongoingVelocity.y);
	}

	@Override
	public void select(int timePassed)
	{
		// Updates only when normal maps are on and either water reflection is off, the camera
		// isn't being dragged, or an accident is active. Time from skipped frames builds up in
		// accumulatedTime.
		if ((!DeviceProfile.waterReflectionEnabled || !CameraController.getDragging() || AccidentManager.getInstance().hasAccident())
				&& DeviceProfile.normalMapsEnabled)
		{
			int elapsed = pendingMovementTime + timePassed;
			pendingMovementTime = 0;
			accumulatedTime = elapsed + accumulatedTime;
			if (specialPiece)
			{
				// Special pieces hover above the tile height with a 1500 period. The amplitude is
				// the range step plus 10.
				float amplitude = rangeSteps[playerIndex - 1] + 10;
				float baseZ = currentPiece.coords[5];
				setZ(GeomUtil.oscillate(1500, rangeSteps[playerIndex - 1], amplitude) + baseZ);
			}
			CameraController worldView = CityManager.getInstance().cityView;
			if (worldView.viewDirty)
			{
				updateDistance(worldView);
			}
			updateVisibility();
			// Frame time is consumed only on this path, so a hidden and inactive piece keeps
			// collecting time.
			if (GameWorld.flickerEnabled || visible || getHost() != null)
			{
				int frameTime = accumulatedTime;
				accumulatedTime = 0;
				// A detached piece that isn't visible leaves the scene instead of updating.
				if (detached && !visible)
				{
					scene.removeEntity(this);
					if (hasShadow)
					{
						updateShadow(frameTime);
					}
				}
				else
				{
					super.select(frameTime);
					// Removal fading wins over the initial fade-in. Both count fadeDuration down
					// from 1000 ms, and a piece whose removal fade finishes is taken out of the
					// current city.
					if (initialFadeIn || queueRemoval)
					{
						fadeDuration -= frameTime;
						if (queueRemoval)
						{
							if (fadeDuration <= 0)
							{
								queueRemoval = false;
								CityManager.getInstance().currentCity.removeEntity(this);
							}
							else
							{
								setAlphaValue(GLLib.interpolate(0, 255, 1000, fadeDuration));
							}
						}
						else if (initialFadeIn)
						{
							if (fadeDuration <= 0)
							{
								initialFadeIn = false;
								setAlphaValue(255);
							}
							else
							{
								setAlphaValue(GLLib.interpolate(255, 0, 1000, fadeDuration));
							}
						}
					}
					if (hasShadow)
					{
						updateShadow(frameTime);
					}
					// Hint sprites follow the piece until their data is gone or they finish, then
					// the reference is dropped.
					if (secondHint != null)
					{
						if (secondHint.data != null && !secondHint.isFinished())
						{
							secondHint.setPosition((int) getX(), (int) getY());
						}
						else
						{
							secondHint = null;
						}
					}
					if (hintSprite != null)
					{
						if (hintSprite.data != null && !hintSprite.isFinished())
						{
							hintSprite.setPosition((int) getX(), (int) getY());
						}
						else
						{
							hintSprite = null;
						}
					}
				}
			}
		}
	}

	public void setHalted(boolean halted)
	{
		this.halted = halted;
	}

	protected void setState(int stat)
	{
		state = stat;
	}

	/**
	 * targetAngle holds a speed, not an angle. Example: going from 90 to 110 over a duration of
	 * 400 gives a step of 0.05.
	 */
	public final void startRotation(float targetSpeed, int duration)
	{
		// rotationStep is the speed change spread evenly over duration.
		targetAngle = targetSpeed;
		rotationStep = (targetAngle - rotationSpeed) / duration;
		changeState(new MoveBehavior(this));
	}

	@Override
	public final void setPositionVec(Vec3 p_np)
	{
		super.setPositionVec(p_np);
	}

	/**
	 * Only the piece's own tween triggers the cleanup; other timers are ignored.
	 */
	@Override
	public final void onExpired(Timer timer)
	{
		if (timer == tween)
		{
			releaseResources();
		}
	}

	public void setFacing(int facing)
	{
		direction = facing;
	}

	/**
	 * Z is the tile's height, or the current hover height for special pieces. Nothing happens
	 * while there is no current tile.
	 */
	@Override
	public final void setPositionXY(float x, float y)
	{
		if (currentPiece != null)
		{
			setPosition(x, y, (specialPiece ? (int) (0.0f + getZ()) : (int) currentPiece.coords[5]));
		}
	}

	@Override
	public final void onTick(Timer timer)
	{
	}

	@Override
	public final void setAlphaValue(int value)
	{
		super.setAlphaValue(value);
		mainLayer.alpha = value;
	}

	/**
	 * Steps the integer state machine once. A halted piece doesn't move, and a frame longer than
	 * 1000 ms is cut to 1000 so a long pause can't jump the piece across the board.
	 */
	public void updateState(int deltaTime)
	{
		if (halted)
		{
			return;
		}
		if (deltaTime > 1000)
		{
			deltaTime = 1000;
		}
		states: switch (state)
		{
			case 0:
				advanceSlide(deltaTime);
				break;

			case 1:
			{
				// A pending flip turns the arc into state 6 at once and runs it this same frame.
				// The flag is cleared afterwards.
				if (rotationActive)
				{
					setState(6);
					updateState(deltaTime);
					rotationActive = false;
					break;
				}
				pendingMs -= deltaTime;
				int progress = progressTicks();
				// Interpolates the position angle on the arc and the heading at the same progress,
				// taking the long way round for U-turns.
				float posProgressX = GeomUtil.interpolateAngle(fromAngle, toAngle, ongoingPerimeterMs, progress, isOpposite(direction, destDir));
				float angle = GeomUtil.interpolateAngle(directionAngles[direction], directionAngles[destDir], ongoingPerimeterMs, progress,
						isOpposite(direction, destDir));
				GeomUtil.setPointOnCircle(GeomUtil.toRadians(posProgressX), rotationCenterDiffZ, rotationCenter[0], rotationCenter[1], tmpVec);
				setPositionXY(tmpVec.x, tmpVec.y);
				setRotationZ(angle);
				// At the arc's end the claims are freed, the tile past the end point becomes
				// current, and the piece snaps to the exit tile for its kind of turn. It then
				// takes destDir as its new direction, re-anchors and clears destDir. Leftover time
				// goes into pendingMovementTime.
				if (isArrived())
				{
					GameWorld.snapToTile(tmpVec.x, tmpVec.y);
					TileMap boardTiles = this.scene.tileMap;
					BoardTile tmpTile = boardTiles.getTile(GameWorld.tileX, GameWorld.tileY);
					releasePieces();
					setCurrentPiece(boardTiles.getDirectionalTile(tmpTile, destDir));
					BoardTile[] tileGroup = boardTiles.getTileGroup(boardTiles.findOpenTile(anchorPiece));
					if (isPrevDirection(direction, destDir))
					{
						moveToPiece(tileGroup[pathSlots[direction][2]]);
						setState(0);
					}
					else if (isNextDirection(direction, destDir))
					{
						setState(0);
						moveToPiece(boardTiles.getDirectionalTile(anchorPiece, destDir));
					}
					else
					{
						setState(0);
						moveToPiece(boardTiles.getDirectionalTile(anchorPiece, (direction + 4 - 1) % 4));
					}
					setFacing(destDir);
					syncBoard();
					rotateTo(directionAngles[direction]);
					chooseTargetDirection(-1);
					pendingMovementTime = Math.abs(pendingMs);
				}
				break;
			}
			case 5:
			{
				float velocityDeltaX3 = ongoingVelocity.x * deltaTime / 1000.0f;
				float velocityDeltaY3 = ongoingVelocity.y * deltaTime / 1000.0f;
				GameWorld scene = this.scene;
				float nextX = getX() + velocityDeltaX3;
				float nextY = velocityDeltaY3 + getY();
				// Z changes at the slope's rate: up while climbing, down while descending, and not
				// at all on the level part.
				float velocityDeltaZ3 = Math.abs(velocityDeltaX3 / slopeRatio);
				float zPos = getZ();
				if (exitStatus == 0)
				{
					zPos += velocityDeltaZ3;
				}
				else if (exitStatus == 2)
				{
					zPos -= velocityDeltaZ3;
				}
				GameWorld.snapToTile(nextX, nextY);
				BoardTile futureTile = scene.getTileAt(GameWorld.tileX, GameWorld.tileY);
				// Once the piece is past the first claimed tile, only that tile is freed if it is
				// now on the second; on any other tile all claims are dropped.
				if (futureTile != selectedPieces[0])
				{
					if (futureTile == selectedPieces[1] && selectedPieces[0] != null)
					{
						selectedPieces[0].putOccupant(null, playerIndex);
					}
					else
					{
						releaseClaims();
					}
				}
				if (futureTile.canPlace(this))
				{
					// Leaving captured tiles ends the slope ride: the tilt is cleared and sliding
					// resumes, although this frame still moves as state 5.
					if (!futureTile.isCaptured())
					{
						setRotationY(0);
						setState(0);
					}
					switch (exitStatus)
					{
						case 0:
							// Climbing stops at exitZExtra and clamps there.
							if (zPos > exitZExtra)
							{
								zPos = exitZExtra;
								setRotationY(0);
								exitStatus++;
							}
							break;
						case 1:
							zPos = exitZExtra;
							// Once exitGoalX is reached the descent begins. The labelled break
							// skips moving this frame.
							if (!MathUtil.sameSign(exitGoalX - nextX, ongoingVelocity.x))
							{
								exitStatus++;
								setRotationY(exitSlopeAngle);
								break states;
							}
							break;
						default:
							break;
					}

					GameWorld.snapToTile(nextX, nextY);
					BoardTile futureTile2 = scene.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
					if (currentPiece != futureTile2)
					{
						moveToPiece(futureTile2);
					}
					setPosition(nextX, nextY, zPos);
				}
				break;
			}
			case 6:
			{
				// Runs the arc backwards: pendingMs grows, so progress shrinks toward the start of
				// the turn. Reaching the start frees the claims and resumes sliding.
				pendingMs += deltaTime;
				int timeProgressed = progressTicks();
				float posProgressX2 = GeomUtil.interpolateAngle(fromAngle, toAngle, ongoingPerimeterMs, timeProgressed, isOpposite(direction, destDir));
				float angle8 = GeomUtil.interpolateAngle(directionAngles[direction], directionAngles[destDir], ongoingPerimeterMs, timeProgressed,
						isOpposite(direction, destDir));
				GeomUtil.setPointOnCircle(GeomUtil.toRadians(posProgressX2), rotationCenterDiffZ, rotationCenter[0], rotationCenter[1], tmpVec);
				setPositionXY(tmpVec.x, tmpVec.y);
				setRotationZ(angle8);
				boolean finished = (pendingMs >= ongoingPerimeterMs);
				if (finished)
				{
					releasePieces();
					setState(0);
					chooseTargetDirection(-1);
				}
				break;
			}
			case 7:
			{
				float standScale = rotationSpeed * deltaTime / 1000.0f;
				carryHeight -= standScale;
				float height;
				// The sideways offset is zero for the first 15 units. From 166.0194 down to 15 the
				// cosine argument sweeps one full period, so the offset rises to 22 and falls
				// back. At speed 45 the whole 181.0194 takes about 4.02 s.
				if (carryHeight > 15 && carryHeight < 166.0194f)
				{
					height = (1 - MathUtil.cos((carryHeight - 15) * 2 * MathUtil.piApprox / 151.0194f)) * 11f;
				}
				else
				{
					height = 0;
				}
				// When the carry ends the speed is set back to 90 and the remaining time of this
				// frame is spent sliding.
				if (carryHeight <= 0)
				{
					setState(0);
					rotationSpeed = 90;
					updateVelocity();
					advanceSlide(deltaTime);
					break;
				}
				float stepRatio = deltaTime / 1000.0f;
				float velocityDeltaX = ongoingVelocity.x * stepRatio;
				float velocityDeltaY = stepRatio * ongoingVelocity.y;
				float newX = velocityDeltaX + savedXpos[0];
				float newY = velocityDeltaY + savedXpos[1];
				savedXpos[0] = newX;
				savedXpos[1] = newY;
				// The offset is applied perpendicular to the velocity, and the heading faces the
				// new offset point.
				float signY = ongoingVelocity.y > 0 ? 1 : -1;
				int signX = ongoingVelocity.x > 0 ? 1 : -1;
				float newHeightX = signY * height + newX;
				float newHeightY = height * -signX + newY;
				setRotationZ(GeomUtil.angleBetween(getX(), getY(), newHeightX, newHeightY) * 180.0f / MathUtil.piApprox);
				setPositionXY(newHeightX, newHeightY);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * -1 clears destDir without asking the chooser. Any other value is first offered to
	 * slotChooser, whose answer wins unless it is -1.
	 */
	public final void chooseTargetDirection(int dir)
	{
		if (dir == -1)
		{
			destDir = dir;
			return;
		}
		if (slotChooser != null)
		{
			int chosen = slotChooser.nextDirection(this);
			if (chosen != -1)
			{
				destDir = chosen;
				return;
			}
		}
		destDir = dir;
	}

	// Always grants 4500 ms, whatever the argument
	public final void addBonus(int bonus)
	{
		// Extends the active countdown, or else the first queued one; with no countdown nothing
		// changes.
		if (getCurrentState() instanceof CountdownBehavior)
		{
			((CountdownBehavior) getCurrentState()).remainingTime += 4500;
			return;
		}
		for (int i = 0; i < pendingStates.size(); i++)
		{
			BaseActionState pending = pendingStates.get(i);
			if (pending instanceof CountdownBehavior)
			{
				((CountdownBehavior) pending).remainingTime += 4500;
				return;
			}
		}
	}

	/**
	 * Claims belong to the behaviour being left, so they are dropped before switching; on the
	 * first call there is nothing to release.
	 */
	@Override
	public final void changeState(BaseActionState action)
	{
		if (getCurrentState() != null)
		{
			releasePieces();
		}
		super.changeState(action);
	}

	/**
	 * Builds the piece from table row id. Column 5 equal to 1 makes a hovering special piece with
	 * a random playerIndex and speed 110; 2 adds a shadow model from column 4. The piece fades in
	 * from alpha 0 over 1000 ms. The indicator sprite is shared by every piece and created only
	 * once.
	 */
	public final void setup(GameWorld world, int id)
	{
		NodeRenderer layer = new NodeRenderer();
		layer.setNodeByIndex(OdsTables.getLowShort(5, 0, id));
		// creatingSprite is true only while the model is loaded and placed in the layer.
		creatingSprite = true;
		Skeleton tp = ModelCache.getModel(OdsTables.getLowShort(5, 0, id));
		tp.setScale(GameConfig.tiltFactor, GameConfig.tiltFactor, GameConfig.tiltFactor);
		layer.setNode(tp);
		creatingSprite = false;
		mainLayer = layer;
		this.entityId = id;

		boolean keepDefaultYpos = 1 == OdsTables.getIntValue(5, 5, this.entityId);
		if (keepDefaultYpos)
		{
			specialPiece = true;
			setZ(70.0f);
			rotationSpeed = 110.0f;
			playerIndex = MathUtil.randomIntInRange(1, 3);
		}
		else
		{
			rotationSpeed = 90.0f;
		}
		shadowBox = new ShadowBox(this);
		mainLayer = layer;
		initialFadeIn = true;
		fadeDuration = 1000;
		setAlphaValue(0);
		resetLastIndex();
		changeState(new ActionBehavior(this));
		setState(0);
		if (sharedSprite == null)
		{
			Indicator indicator = new Indicator();
			sharedSprite = indicator;
			NodeRenderer indicatorLayer = new NodeRenderer();
			indicator.mainLayer = indicatorLayer;
			indicatorLayer.setNodeByIndex(167);
			indicatorLayer.node.setScale(1.0f, 1.0f, 3.0f);
			indicator.phase = 1;
		}
		attach(world, 0.0f, 0.0f, 0.0f);

		if (OdsTables.getIntValue(5, 5, id) == 2)
		{
			hasShadow = true;
			shadowSprite = new NodeRenderer();
			shadowSprite.setNode(ModelCache.getModel(OdsTables.getLowShort(5, 4, id)));
			Skeleton shadowModel = ModelCache.getModel(OdsTables.getLowShort(5, 4, id));
			shadowModel.setScale(GameConfig.tiltFactor, GameConfig.tiltFactor, GameConfig.tiltFactor);
			shadowSprite.setNode(shadowModel);
			shadowSprite.rotate(getRotationZ());
		}
	}

	@Override
	public final float getBoundsHeight()
	{
		return currentPiece.coords[5];
	}

	/**
	 * Re-anchors, falls back to direction 0 if the direction is negative, and turns to face that
	 * direction, which also refreshes the velocity.
	 */
	public final void placeOn(GameWorld world)
	{
		settleOnBoard(world);
		if (direction < 0)
		{
			direction = 0;
		}
		rotateTo(directionAngles[direction]);
	}

	@Override
	public final void updateVisibility()
	{
		// The piece is hidden when its tile's cell isn't visible or it is farther than the limit.
		// Only otherwise does the base class decide.
		if (!TileManager.isCellVisible(currentPiece))
		{
			setActive(false);
		}
		else if (distance > GameConfig.maxTimeoutMs)
		{
			setActive(false);
		}
		else
		{
			super.updateVisibility();
		}
	}

	@Override
	public final void resetLastIndex()
	{
		lastIndex = OdsTables.getIntValue(5, 13, entityId);
	}

	/**
	 * Finds the anchor tile ahead in the current direction. The search starts from the open tile
	 * for anchorPiece, or for currentPiece when there is no anchor; a locked slot with no anchor
	 * keeps the current tile. The tile found is cached with linkPieces as the open tile's
	 * neighbour for that direction.
	 */
	public final void settleOnBoard(GameWorld world)
	{
		BoardTile startTile = anchorPiece;
		boolean usedCurrentPiece = false;
		if (startTile == null)
		{
			startTile = currentPiece;
			usedCurrentPiece = true;
		}

		if (!usedCurrentPiece || !slotLocked)
		{
			int exitDirection = direction;
			SpawnManager.getInstance();
			BoardTile openTile = world.tileMap.findOpenTile(startTile);
			TileMap nTileMap = CityManager.getInstance().currentCity.tileMap;
			BoardTile endTile;
			if (openTile.neighbors == null)
			{
				endTile = null;
			}
			else
			{
				endTile = openTile.neighbors[exitDirection];
			}
			search:
			{
				if (endTile != null)
				{
					// Reuse the cached neighbour while it is still valid
					if (endTile.isHorizontalKind(nTileMap))
					{
						break search;
					}
					openTile.setNeighbor(exitDirection, null);
				}
				walk:
				for (endTile = nTileMap.getNeighbour(openTile, exitDirection); endTile != null; endTile = nTileMap.getNeighbour(endTile, exitDirection))
				{
					captured:
					{
						// A blocked or captured tile whose actor has a closed path ends the walk
						// on the tile before it. With an open path the walk continues through the
						// blocked run. If it finds an enabled, unblocked tile, that tile is
						// checked below; if it runs off the map or hits a tile with state flags,
						// it links back to the tile before the run.
						if (endTile.isBlockedOrCaptured())
						{
							BoardTile lastCaptured = nTileMap.getNeighbour(endTile, TileMap.opposite(exitDirection));
							if (((BoardActor) endTile.link).isPathOpen(true))
							{
								do
								{
									if (!endTile.isBlockedOrCaptured())
									{
										break captured;
									}
									endTile = nTileMap.getNeighbour(endTile, exitDirection);
									if (endTile == null)
									{
										SpawnManager.linkPieces(openTile, exitDirection, lastCaptured);
										endTile = lastCaptured;
										break walk;
									}
									if (endTile.isEnabled() && !endTile.isBlockedOrCaptured())
									{
										break captured;
									}
								}
								while (!endTile.hasNoStateFlags());
								SpawnManager.linkPieces(openTile, exitDirection, lastCaptured);
								endTile = lastCaptured;
								break;
							}
							endTile = lastCaptured;
							break;
						}
					}
					// An inactive tile makes the open tile its own neighbour and anchor.
					if (!endTile.isActive())
					{
						SpawnManager.linkPieces(openTile, exitDirection, openTile);
						endTile = openTile;
						break;
					}
					if (endTile.isHorizontalKind(nTileMap) || endTile.isVerticalKind(nTileMap))
					{
						SpawnManager.linkPieces(openTile, exitDirection, endTile);
						break;
					}
				}
			}
			// The anchor is the tile of the end group that faces the exit direction.
			startTile = pieceAt(exitDirection, endTile);
		}
		setAnchor(startTile);
	}

	/**
	 * Collects the exits of the anchor's open tile. A blocked or captured neighbour counts only
	 * when its actor's path is open and the tile beyond it is also blocked or captured. Turning
	 * back is dropped when there is another exit, and it is the only choice when there is none.
	 */
	protected void chooseInitialDirection()
	{
		BoardTile currentTile = scene.tileMap.findOpenTile(anchorPiece);

		freeSlots.clear();
		TileMap nTileMap = scene.tileMap;
		for (int i = 0; i < 4; i++)
		{
			BoardTile neighbour = nTileMap.getNeighbour(currentTile, i);
			if (neighbour.isBlockedOrCaptured())
			{
				BoardActor cage = (BoardActor) neighbour.link;
				BoardTile target = nTileMap.getTileAround(neighbour, i);
				if (cage.isPathOpen(true) && target.isBlockedOrCaptured())
				{
					freeSlots.add(i);
				}
			}
			else if (neighbour.isActive())
			{
				freeSlots.add(i);
			}
		}
		int back = TileMap.opposite(direction);
		if (freeSlots.size() > 1 && freeSlots.contains(back))
		{
			int backIndex = freeSlots.indexOf(back);
			freeSlots.remove(backIndex);
		}
		if (freeSlots.size() == 0)
		{
			freeSlots.add(back);
		}
		chooseTargetDirection(freeSlots.get(MathUtil.randomIntInRange(0, freeSlots.size())));
	}

	public void syncBoard()
	{
		placeOn(CityManager.getInstance().currentCity);
	}

	/**
	 * Takes effect only during a turn (state 1); updateState handles it on the next step.
	 */
	public void requestFlip()
	{
		if (state == 1)
		{
			rotationActive = true;
		}
	}

	public final void updateVelocity()
	{
		// Velocity points along the heading from getRotationZ, in degrees, at rotationSpeed units
		// per second.
		ongoingVelocity.x = rotationSpeed * MathUtil.cos(MathUtil.piApprox * getRotationZ() / 180f);
		ongoingVelocity.y = rotationSpeed * MathUtil.sin(MathUtil.piApprox * getRotationZ() / 180f);
	}

	public final int getFacing()
	{
		return direction;
	}

	/**
	 * Drops every claim this piece holds: the current tile's occupant link, its own claim on that
	 * tile, the next turn tile, the selected tiles and, for a piece with a shadow, the saved tile.
	 */
	public final void releasePieces()
	{
		if (currentPiece != null)
		{
			currentPiece.occupant = null;
		}

		if (nextPiece != null)
		{
			nextPiece.putOccupant(null, playerIndex);
			nextPiece = null;
		}

		if (currentPiece != null)
		{
			currentPiece.putOccupant(null, playerIndex);
		}
		releaseClaims();
		if (hasShadow && savedPiece != null)
		{
			savedPiece.putOccupant(null, playerIndex);
		}
	}

	public final BoardTile getCurrentPiece()
	{
		return currentPiece;
	}

	/**
	 The state a piece returns to when a temporary one (turning, countdown) ends: a fresh
	 ActionBehavior, the state setup installs.
	 */
	public final BaseActionState getDefaultState()
	{
		return new ActionBehavior(this);
	}

	public final ActorBehavior getCurrentBehavior()
	{
		return (ActorBehavior) getCurrentState();
	}

	/**
	 * On the board means the host exists and lists this piece among its elements.
	 */
	public final boolean isOnBoard()
	{
		return getHost() != null && getHost().getElements().contains(this);
	}

	/**
	 * Starts a 1000 ms fade-out; select removes the piece from the city when it ends.
	 */
	public final void startRemoval()
	{
		queueRemoval = true;
		fadeDuration = 1000;
		releaseResources();
	}

	/**
	 * Places the piece on the corner of the tile's group that faces its direction, at that tile's
	 * height, and moves the shadow with it.
	 */
	public final void attachTo(BoardTile tile)
	{
		BoardTile corner = pieceAt(direction, tile);
		float offsets[] = cornerOffsets(corner, direction);
		float ax = offsets[0];
		float ay = offsets[1];
		setCurrentPiece(corner);
		moveToPiece(corner);
		setPosition(ax, ay, tile.coords[5]);
		if (hasShadow)
		{
			shadowSprite.rotate(directionAngles[direction]);
			shadowSprite.translate(ax, ay, corner.coords[5]);
		}
	}

	/**
	 * A vertical-kind tile is replaced by its neighbour in the current direction, and the goal
	 * point becomes that tile's corner for the current direction.
	 */
	public void setAnchor(BoardTile tile)
	{
		anchorPiece = tile.isVerticalKind(scene.tileMap) ? scene.tileMap.getDirectionalTile(tile, direction) : tile;

		float offsets[] = cornerOffsets(anchorPiece, direction);
		currentPos[0] = offsets[0];
		currentPos[1] = offsets[1];
	}

	@Override
	public String toString()
	{
		return String.valueOf(entityId);
	}

	/**
	 * On the board, the target becomes current. Entering a burning, ordinary tile starts a state 7
	 * carry at speed 45, unless the piece is already carried or turning. Off the board, the
	 * per-player claim moves from the old tile to the target, and a piece with a shadow keeps the
	 * old tile claimed as savedPiece.
	 */
	protected final void moveToPiece(BoardTile addTarget)
	{
		if (isOnBoard())
		{
			setCurrentPiece(addTarget);
			if (hasShadow)
			{
				notifySlot();
			}
			int stat = state;
			TileMap nTileMap = scene.tileMap;
			if (addTarget.isBurning() && stat != 7 && stat != 1 && !addTarget.isHorizontalKind(nTileMap) && !addTarget.isVerticalKind(nTileMap))
			{
				// Save the current position and start the carried movement
				carryHeight = 181.0194f;
				if (savedXpos == null)
				{
					savedXpos = new float[2];
				}
				savedXpos[0] = getX();
				savedXpos[1] = getY();
				rotationSpeed = 45.0f;
				updateVelocity();
				setState(7);
			}
		}
		else
		{
			if (hasShadow)
			{
				if (savedPiece != null)
				{
					savedPiece.putOccupant(null, playerIndex);
				}
				savedPiece = currentPiece;
			}
			currentPiece.putOccupant(null, playerIndex);
			setCurrentPiece(addTarget);
			currentPiece.putOccupant(this, playerIndex);
			if (hasShadow)
			{
				notifySlot();
			}
		}
	}

	/**
	 * Keeps the occupant link one-to-one: the old tile is emptied before the new one points at
	 * this piece. Passing the same tile again does nothing.
	 */
	public final void setCurrentPiece(BoardTile addTarget)
	{
		if (currentPiece != addTarget)
		{
			if (currentPiece != null)
			{
				currentPiece.occupant = null;
			}
			currentPiece = addTarget;
			if (currentPiece != null)
			{
				addTarget.occupant = this;
			}
		}
	}
}
