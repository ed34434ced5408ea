/*
 * Runs a round in which target tiles are found by walking around a random building's outline and
 * path-searching from one of the tiles beside it. Each tile of the found path becomes an
 * EffectSequence that is hosted here and queued. canAcceptElement moves doneCount toward
 * goalCount, and once doneCount reaches it, onComplete enters the won phase and resets. The
 * default and next states are PoolSpawnStage and TimedSpawnStage.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.EffectSequence;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.PoolSpawnStage;
import com.solsatra.android.GAND.behavior.TimedSpawnStage;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public class TargetLevel extends GameStage {
	/**
	 * goalCount comes from scaleY and maxCount from scaleX in initLayout; maxCount is also passed
	 * to the path search.
	 */
	private int goalCount;
	private int doneCount;
	protected ArrayList<BoardTile> candidatePaths = new ArrayList<BoardTile>();
	/**
	 * Scratch list of tiles beside the chosen building, emptied as soon as a start tile is drawn
	 * from it.
	 */
	private ArrayList<BoardTile> pathBuffer = new ArrayList<BoardTile>();
	/**
	 * Passed to each EffectSequence's updateIcon.
	 */
	protected int cellSize = 93;

	public TargetLevel(int id) {
		super(id);
		introAnimation = 70;
		hideOnExit = true;
	}

	@Override
	public void reset(GameWorld w) {
		ArrayList<GameEntity> list = w.annotations;
		int size = list.size();

		// Every annotation must be a BaseSkill and is activated on the world. The queue is then
		// drained and pending skills are flushed before the base reset runs.
		for (int i = 0; i < size; ++i) {
			BaseSkill sq = (BaseSkill) list.get(i);
			sq.activate(w);
		}
		drainQueue();
		BaseSkill.flushPending();
		super.reset(w);
	}

	@Override
	public final void onComplete(Tween operation) {
		// Only a level that is playing and has reached its goal wins.
		if (isPlaying() && isEnded()) {
			enterPhase(EVENT_WON, true);
			reset(CityManager.getInstance().currentCity);
		}
	}

	@Override
	protected final void initLayout() {
		super.initLayout();
		doneCount = 0;
		maxCount = (int) getScaleX();
		goalCount = (int) getScaleY();
	}

	@Override
	public final boolean canAcceptElement(GameEntity entity) {
		if (!interactive)
			AccidentManager.getInstance().resolveCurrent();

		BaseSkill sq = (BaseSkill) entity;
		// A regular skill counts up and any other counts down, never below zero; the element is
		// always accepted.
		if (sq.regular) {
			++doneCount;
		} else if (doneCount > 0)
			--doneCount;
		currentState.isTarget(entity);
		showHint();
		return true;
	}

	@Override
	public final boolean hasElements() {
		return getQueueSize() != 0;
	}

	@Override
	public final boolean isEnded() {
		return doneCount >= goalCount;
	}

	@Override
	public BaseBehavior createDefaultState() {
		return new PoolSpawnStage(this);
	}

	@Override
	public BaseBehavior createNextState() {
		return new TimedSpawnStage(this);
	}

	@Override
	protected void applyStepElements() {
		GameWorld world = CityManager.getInstance().currentCity;
		TileMap tm = world.tileMap;
		ArrayList<Unit> arr = world.findBuildings(groupType, -1);
		// The secondary building is appended as a candidate, so it can be chosen alongside any
		// groupType building.
		arr.add(world.secondaryBuilding);
		Unit unit = arr
				.get(MathUtil.randomIntInRange(0, arr.size()));

		ArrayList<BoardTile> tiles = pathBuffer;
		int dim_width = unit.computeMask(1);
		int dim_height = unit.computeMask(2);

		GameWorld.snapToTile(unit.getX(), unit.getY());

		BoardTile tile = tm.getTile(GameWorld.tileX, GameWorld.tileY);
		// walk around the building's outline, collecting the tiles beside each edge
		int side = 3;
		int edge = 2;
		int dim = dim_width;
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < dim; ++j) {
				tm.addAdjacentTile(tm.getNeighbour(tile, edge), tiles);
				if (j < dim - 1)
					tile = tm.getNeighbour(tile, side);
			}
			int direction = -1;
			switch (side)
			{
			case 0:
				direction = 5;
				break;
			case 1:
				direction = 7;
				break;
			case 2:
				direction = 4;
				break;
			case 3:
				direction = 6;
				break;
			}
			tm.addAdjacentTile(tm.getNeighbour(tile, direction), tiles);

			dim = (i % 2 == 0 ? dim_height : dim_width);
			edge = side;
			side = i;
		}
		if (!pathBuffer.isEmpty()) {
			// A random adjacent tile starts the search. pathBuffer is emptied before searchPath
			// runs, and candidatePaths is emptied only after a successful search.
			int offset = MathUtil.randomIntInRange(0, pathBuffer.size());
			BoardTile startTile = pathBuffer.get(offset);
			pathBuffer.clear();
			if (tm.searchPath(startTile, maxCount, candidatePaths)) {
				int size = candidatePaths.size();

				for (int j = 0; j < size; ++j) {
					tile = candidatePaths.get(j);
					BoardTile[] group = tm.getTileGroup(tile);
					// The tile group is copied so that each EffectSequence gets its own array.
					BoardTile[] copy = new BoardTile[group.length];
					System.arraycopy(group, 0, copy, 0, group.length);
					EffectSequence sq = new EffectSequence(world, copy, 1);
					sq.updateIcon(cellSize);
					sq.setHost(this);
					activeElements.add(sq);
					enqueue(sq);
				}
				candidatePaths.clear();
			}
		}
	}

	@Override
	public boolean startPlay() {
		if (super.startPlay()) {
			// The hint starts at 0 out of goalCount.
			setHintCount(0, goalCount);
			return true;
		}
		return false;
	}

	@Override
	public final void showHint() {
		setHintCount(doneCount, goalCount);
		super.showHint();
	}

	@Override
	public final void onSetup() {
		// Each annotation must be an EffectSequence and gets a TileHitTester over its targets.
		ArrayList<GameEntity> list = CityManager.getInstance().currentCity.annotations;
		int size = list.size();

		for (int i = 0; i < size; ++i) {
			EffectSequence overlay = (EffectSequence) list.get(i);
			TileHitTester tt = new TileHitTester(overlay);
			tt.setTiles(overlay.getTargets());
			overlay.addRenderable(tt, true, true);
		}
	}
}
