/*
 * Runs a timed match round in which selectable units from the current city's uncovered layer
 * become targets and one piece per target is spawned from the home city's active buildings.
 * prepareElements drives setup in order: spawnElements picks the targets, applyStepElements spawns
 * halted pieces round-robin, and then setupRound, linkElements and a corner-point pass for each
 * target run. spareSlots counts spawned pieces beyond the building count, and those pieces are
 * detached as matches complete or on reset. pendingUnits holds the targets until reset releases
 * them. Scene ids 4 and 11 choose which sounds and channel volumes are used at each stage.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.DelayedScene;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.FastHitStage;
import com.solsatra.android.GAND.behavior.HandlerBehavior;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;

import java.util.ArrayList;

public final class QueueLevel extends MatchScreen {
	/**
	 * Accumulates update deltas up to 4000. startPlay sets it to 4000, and onFinish plays its
	 * sound only at 4000 or more and then zeroes it, so that sound repeats at most once per 4000
	 * units of accumulated delta.
	 */
	private int elapsed;

	/**
	 * Targets recorded by prepareElements. reset finishes their state switch, releases their
	 * resources and empties the list.
	 */
	private ArrayList<Unit> pendingUnits = new ArrayList<Unit>();
	/**
	 * Set in applyStepElements to the target count minus the active building count, so it can be
	 * zero or negative. In that case the loops that consume it detach nothing.
	 */
	private int spareSlots = 0;

	public QueueLevel(int id) {
		super(id);
	}

	@Override
	public final void update(int delta) {
		if (elapsed < 4000)
			elapsed += delta;

		super.update(delta);
	}

	@Override
	public final void onTurnEnd(MovingPiece piece, Unit unit) {
		super.onTurnEnd(piece, unit);
		// Removes the piece, drops its overlay from every widget list of the current city before
		// clearing it, and then resets the unit's stored path, so pathByUnit must hold an entry
		// for the unit.
		removeElement(piece);
		CityManager.getInstance().currentCity.removeWidgetEverywhere(piece.overlay);
		piece.setOverlay(null);
		pathByUnit.get(unit).reset();
	}

	@Override
	public final void reset(GameWorld world) {
		int sceneId = getSceneId();

		// Scenes 4 and 11 each restore a different channel volume before cleanup.
		if (sceneId == 4)
			SoundManager.setChannelVolume(42, 1000);
		else if (sceneId == 11)
			SoundManager.setChannelVolume(55, 1000);

		// Detaches the first spareSlots pieces in element order and consumes the counter as it
		// goes. For example, with spareSlots 2 and five pieces, only pieces 0 and 1 are detached.
		int index = getElements().size();
		for (int i = 0; i < index && spareSlots > 0; ++i) {
			MovingPiece piece;
			piece = (MovingPiece) getElements().get(i);
			piece.detached = true;
			--spareSlots;
		}
		// release the units that were held for this round
		index = pendingUnits.size();
		for (int i = 0; i < index; ++i) {
			Unit unit = pendingUnits.get(i);
			unit.finishSwitch(true, true);
			unit.releaseResources();
			// A busy unit gets one more logic tick after its switch is finished, and in
			// interactive play its overlay is also hidden.
			if (unit.isBusy()) {
				unit.tickLogic();
				if (interactive)
					unit.overlayStyle.setVisible(false);
			}
		}
		pendingUnits.clear();
		super.reset(world);
	}

	@Override
	protected final boolean isSelectable(Unit unit) {
		// A unit qualifies only when mask 26 is zero, it is neither suspended nor dead, its
		// BattleScene view has no controller, and it is not already in the extras, which keeps
		// duplicates out of the target list.
		return unit.computeMask(26) == 0	&& !unit.isSuspended()
				&& !unit.isDead()	&& !((BattleScene) unit)
				.hasController()	&& !getExtraElements()
				.contains(unit);
	}

	@Override
	protected final void completeMatch(MovingPiece piece, Unit unit) {
		// The piece is unhosted and removed before the base class completes the match. While spare
		// slots remain, each completed piece is also marked detached, one slot per call.
		piece.setHost((GameStage) null);
		removeElement(piece);

		if (spareSlots > 0) {
			piece.detached = true;
			--spareSlots;
		}
		super.completeMatch(piece, unit);
	}

	@Override
	public final void leaveScene() {
		super.leaveScene();

		if (getSceneId() == 4)
			SoundManager.setChannelVolume(42, 1000);
	}

	@Override
	public final void enterPhase(int index, boolean flag) {
		// Every piece is freed from its host, unhalted, given a rotation speed of 90 and switched
		// to an ActionBehavior before the base class changes phase.
		int n = getElements().size();
		for (int i = 0; i < n; ++i) {
			MovingPiece piece = (MovingPiece) getElements().get(i);
			piece.setHost((GameStage) null);
			piece.setHalted(false);
			piece.rotationSpeed = 90f;
			piece.changeState(new ActionBehavior(piece));
		}
		super.enterPhase(index, flag);
	}

	@Override
	public final void setFocusedElement(GameEntity entity) {
		// Does not call the base implementation. It stores the entity, and only when that differs
		// from the current entity does it flag a refresh and restart the current handler, so
		// currentState must then be a HandlerBehavior.
		focusedElement = entity;
		if (entity != getCurrentEntity()) {
			needsRefresh = true;
			if (getCurrentEntity() != null)
				((HandlerBehavior) currentState).getCurrentHandler().ensureStart();
		}
	}

	@Override
	public final void enterGameplay() {
		super.enterGameplay();

		if (getSceneId() == 4)
			SoundManager.playSound(42, GLLib.getScreenWidth() >> 1);
	}

	@Override
	public final BaseBehavior createDefaultState() {
		return new FastHitStage(this);
	}

	@Override
	protected final void applyStepElements() {
		// Clears every job of primaryType from the home city, then spawns one piece per chosen
		// target from the active buildings for linkedIndex, cycling through them. With 5 targets
		// and 2 buildings the picks go 0, 1, 0, 1, 0 and spareSlots becomes 3.
		GameWorld world = CityManager.getInstance().homeCity;

		ArrayList<GameEntity> jobs = world.getJobsById(primaryType);
		int j = jobs.size();
		for (int k = 0; k < j; ++k) {
			world.removeEntity(jobs.get(k));
		}

		ArrayList<Unit> activeBuildings = world
				.getActiveBuildings(linkedIndex);

		// With no active building, nothing is spawned and the base step is skipped.
		if (!activeBuildings.isEmpty()) {
			int size = activeBuildings.size();

			int queueSize = getExtraElements().size();
			spareSlots = queueSize - size;
			j = queueSize;

			// suppressSpawn is raised only for the spawning loop and is lowered again before the
			// base step runs.
			SpawnManager.suppressSpawn = true;
			int pick = 0;
			for (int i = 0; i < j; ++i) {
				Unit base = activeBuildings.get(pick);
				SpawnManager.getInstance().spawnForGroup(world,
						base, true).setHalted(true);
				pick = (pick + 1) % size;
			}
			SpawnManager.suppressSpawn = false;
			super.applyStepElements();
		}
	}

	@Override
	protected final void spawnElements() {
		// Picks up to scaleX selectable units from the uncovered layer at this stage's percent
		// index and stops early when none qualify. targetCount is the number actually chosen,
		// which may be less than maxCount.
		maxCount = (int) this.getScaleX();
		ArrayList<GameEntity> layer = CityManager.getInstance().currentCity
				.getUncovered(AccidentManager.mapToPercentIndex(this));
		for (int i = 0; i < maxCount; ++i) {
			Unit unit = pickSelectable(layer);

			if (unit == null)
				break;

			addExtraElement(unit);
		}
		targetCount = getExtraElements().size();
		showHint();
		applyOverrides();
	}

	@Override
	public final boolean startPlay() {
		if (super.startPlay()) {
			int sceneId = getSceneId();
			if (sceneId == 4)
				SoundManager.playSound(40, GLLib.getScreenWidth() >> 1);
			else if (sceneId == 11)
				SoundManager.playSound(55, GLLib.getScreenWidth() >> 1);

			// Setting elapsed to its cap lets the first onFinish play its sound at once. Each
			// target's overlay is then cleared and the target switches to a DelayedScene.
			elapsed = 4000;
			int size = getExtraElements().size();
			for (int i = 0; i < size; ++i) {
				Unit unit = (Unit) getExtraElements().get(i);
				unit.overlayStyle.clear();
				unit.switchState(new DelayedScene(unit), true);
			}
			return true;
		}
		return false;
	}

	@Override
	protected final void prepareElements() {
		// Order matters here: targets are picked first, pieces are spawned only if any target
		// exists, and setupRound and linkElements run before the corner pass.
		spawnElements();
		if (!getExtraElements().isEmpty())
			applyStepElements();

		if (hasElements()) {
			setupRound();
			linkElements();

			int units = getExtraElements().size();
			for (int j = 0; j < units; ++j) {
				Unit unit = (Unit) getExtraElements().get(j);
				pendingUnits.add(unit);
				unit.cornerTiles = new ArrayList<BoardTile>(4);
				unit.cornerPoints = new ArrayList<Point2>(4);

				BoardTile[] corners = new BoardTile[4];
				TileMap tm = unit.scene.tileMap;
				// Precedence makes this (mask - 1) << 6, which is 64 per tile beyond the first.
				// For example, a mask of 3 gives 128.
				int width = unit.computeMask(1) - 1 << 6;
				int height = unit.computeMask(2) - 1 << 6;
				
				float unitX = unit.getX();
				float unitY = unit.getY();
				// snapToTile writes the static GameWorld.tileX and tileY, so each getTile must
				// directly follow its own snap.
				GameWorld.snapToTile(unitX, unitY);
				corners[0] = tm.getTile(GameWorld.tileX, GameWorld.tileY);
				GameWorld.snapToTile(unitX + width, unitY + height);
				corners[1] = tm.getTile(GameWorld.tileX, GameWorld.tileY);
				GameWorld.snapToTile(unitX + width, unitY - height);
				corners[2] = tm.getTile(GameWorld.tileX, GameWorld.tileY);
				GameWorld.snapToTile(unitX + width + height, unitY);
				corners[3] = tm.getTile(GameWorld.tileX, GameWorld.tileY);

				// Each point is moved 64 outward from its tile's coords[2], coords[3] pair: -64 on
				// x for the origin corner, +64 on y for the second, -64 on y for the third and +64
				// on x for the fourth.
				BoardTile tile = corners[0];
				unit.cornerPoints.add(new Point2(tile.coords[2] - 64,
							  tile.coords[3]));
				tile = corners[1];
				unit.cornerPoints.add(new Point2(tile.coords[2],
						    tile.coords[3] + 64));
				tile = corners[2];
				unit.cornerPoints.add(new Point2(tile.coords[2],
						   tile.coords[3] - 64));
				tile = corners[3];
				unit.cornerPoints.add(new Point2(tile.coords[2] + 64,
						   tile.coords[3]));

				for (int k = 0; k < 4; ++k) {
					unit.setClampedValue(GeomUtil.clampInt(104 + k, 104, 106));
				}
			}
		}
	}

	@Override
	protected final void setupRound() {
		super.setupRound();
		int size = getExtraElements().size();
		for (int i = 0; i < size; ++i) {
			Unit unit = (Unit) getExtraElements().get(i);
			// With flagA, an emitter whose id comes from table 46 is placed at the bone given by
			// the unit's render mode and is observed by a new ActorListener.
			if (flagA) {
				int schoolId = OdsTables.getIntValue(46, 0, 12);
				int boneId = unit.getRenderMode();
				Vector3 v = unit.mainLayer.node.getBoneOffset(boneId);
				ParticleEmitter em = ActorManager.createActor(schoolId,
						new ActorCallback(schoolId), v);
				unit.emitterListener = new ActorListener(schoolId);
				em.observer = unit.emitterListener;
				// As PuzzleScreen does, the unit gets its own manager so the shared one does not
				// advance the emitter once per entity.
				if (unit.particleController == ActorManager.instance)
					unit.particleController = new ActorManager();
				unit.particleController.addActor(em);
				unit.particleEmitter = em;
			}
			if (flagB) {
				// With flagB, rows 128 and 129 of table 0 give an inclusive bone range for the
				// unit's entity, and -1 means no range. A sprite from sprite 8 with a randomly
				// chosen animation is placed at each bone offset, and sound 39 plays at the unit's
				// projected screen x.
				int firstBlueBoneId = OdsTables.getIntValue(0, 128, unit.entityId);
				if (firstBlueBoneId != -1) {
					int lastBlueBoneId = OdsTables.getIntValue(0, 129, unit.entityId);
					Skeleton s = unit.mainLayer.node;
					for (int boneId = firstBlueBoneId; boneId <= lastBlueBoneId; ++boneId) {
						ScaledSprite sprite = SpritePool.obtainG();
						sprite.scaleByTime = false;
						Vector3 v = s.getBoneOffset(boneId);
						sprite.x = (int) v.values[0];
						sprite.y = (int) v.values[1];
						sprite.z = (int) v.values[2];
						sprite.setSprite(SpriteLoader.getSprite(8));
						sprite.play(MathUtil.randomIntInRange(25, 27), -1);
						unit.childSprites.add(sprite);
					}
					unit.soundId = 39;
					unit.soundHandle = SoundManager.playSound(unit.soundId,
									       (int) CityManager.getInstance().cityView.projectToScreen
										   (unit.getCenterX(), unit.getY(),
										    unit.getZ())[0]);
				}
			}
		}
	}

	@Override
	public final int getDelay() {
		// While targets exist, the delay is the limit timer's remaining time less 2000; for
		// example, 9000 remaining gives 7000. Otherwise the base delay applies.
		return (getExtraElements().isEmpty() ? super.getDelay() : limitTimer
				.getRemaining() - 2000);
	}

	@Override
	protected final void onPrepare() {
		// Scene 4 plays sound 37 and, when no target was chosen, also restores the volume of
		// channel 42.
		if (getSceneId() == 4) {
			SoundManager.playSound(37, GLLib.getScreenWidth() >> 1);
			if (extraElements.isEmpty())
				SoundManager.setChannelVolume(42, 1000);
		}
	}

	@Override
	public final void onFinish() {
		if (getSceneId() == 4 && elapsed >= 4000)
		{
			SoundManager.playSound(41, GLLib.getScreenWidth() >> 1);
			elapsed = 0;
		}
	}
}
