/*
 * Runs a round in which groupType buildings from the current city are queued and presented one at
 * a time. Each spawned unit is focused, given outline points, a progress-ring overlay and a
 * SpawnState2. prepareElements fills the queue, startPlay spawns the first unit, and
 * onElementRemoved cleans up a finished unit and then either spawns the next one or, once the
 * queue is empty, enters the won phase and resets. activeUnits keeps every spawned unit so that
 * reset can release their resources.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.SpawnState2;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class SpawnLevel extends GameStage {

	private ArrayList<GameEntity> activeUnits = new ArrayList<GameEntity>();

	public SpawnLevel(int id) {
		super(id);
		introAnimation = 84;
	}

	private void spawnUnit() {
		Unit unit = (Unit) pollQueue();

		// The polled unit becomes the focus, which rebuilds the views to it alone, and it is added
		// back to the extras.
		setFocusedElement(unit);
		getExtraElements().add((GameEntity) unit);
		linkElement((GameEntity) unit);

		int dim_width = unit.computeMask(1);
		int dim_height = unit.computeMask(2);
		// Outline points follow the footprint: dim_height - 1 points left of tiles walked along
		// neighbour 0, one point above the last tile, then dim_width - 1 points right of tiles
		// walked along neighbour 3. That gives w + h - 1 points, so width 2 and height 3 give 2 +
		// 1 + 1 = 4.
		int size = dim_width + dim_height;

		unit.cornerTiles = new ArrayList<BoardTile>(size);
		unit.cornerPoints = new ArrayList<Point2>(size);

		// snapToTile sets the static tileX and tileY read by the getTile call below it.
		GameWorld.snapToTile(unit.getX(), unit.getY());

		TileMap tm = unit.scene.tileMap;
		BoardTile tile = tm.getTile(GameWorld.tileX, GameWorld.tileY);
		for (int i = 0; i < dim_height - 1; ++i) {
			unit.cornerPoints.add(new Point2(
					tile.coords[2] - 64,
					tile.coords[3]));
			tile = tm.getNeighbour(tile, 0);
		}

		unit.cornerPoints.add(new Point2(tile.coords[2], tile.coords[3]
				+ 64));
		tile = tm.getNeighbour(tile, 3);

		for (int i = dim_height - 1 + dim_width, j = dim_height; j < i; ++j) {
			unit.cornerPoints.add(new Point2(tile.coords[2]
					+ 64, tile.coords[3]));
			tile = tm.getNeighbour(tile, 3);
		}
		unit.setHost(this);
		activeUnits.add(unit);

		// The progress maximum is scaleY, with 15 used when that is zero or negative.
		int h = (int) getScaleY();
		if (h <= 0)
			h = 15;

		int index = SpriteLoader.getSprite(markerSprite).getAnimFrameIndex(markerFrame);
		ProgressRing progress = new ProgressRing(index, unit);
		progress.setTrackColor(0, 255, 0);
		progress.progressMax = h;

		ChildSprite overlay = new ChildSprite(markerSprite, markerFrame, 311);
		overlay.scale = 2f;

		overlay.translate(unit.getCenterX(), unit.getY() + 200
				, unit.getZ() + unit.getBoundsHeight());
		overlay.setAnimation(progress);

		unit.overlayStyle.clear();
		unit.overlayStyle.setVisible(true);

		SpawnState2 spawnScene = new SpawnState2(unit, overlay);
		// bonus is the table value (50 when not positive) integer-divided by the progress maximum,
		// plus one. For example, 50 / 15 + 1 = 4.
		int p = OdsTables.getIntValue(0, 47, spawnScene.game.entityId);
		if (p <= 0)
			p = 50;
		spawnScene.bonus = (p / h + 1);
		unit.switchState(spawnScene, true);

		registerExtras();
		unit.setAlphaValue(255);
		showHint();
	}

	@Override
	public final void reset(GameWorld world) {
		// Releases every spawned unit, then runs the removal cleanup on the focused unit if it
		// still has a host, so getFocusedElement must not return null here.
		int size = activeUnits.size();
		for (int i = 0; i < size; ++i) {
			Unit unit = (Unit) activeUnits.get(i);
			unit.releaseResources();
		}
		GameEntity entity = getFocusedElement();
		if (entity.getHost() != null)
			onElementAdded(entity);
		activeUnits.clear();
		super.reset(world);
	}

	@Override
	protected final boolean isSelectable(Unit unit) {
		// Unlike QueueLevel, this requires mask 26 to equal groupType.
		return unit.computeMask(26) == groupType
				&& !unit.isSuspended()
				&& !unit.isDead()
				&& !((BattleScene) unit).hasController()
				&& !getExtraElements().contains(unit);
	}

	@Override
	protected final void initLayout() {
		super.initLayout();
		maxCount = (int) getScaleX();// total count
	}

	@Override
	public final void setFocusedElement(GameEntity entity) {
		super.setFocusedElement(entity);
		if (entity != null) {
			rebuildViews();
		}
	}

	@Override
	public final boolean hasElements() {
		// Both tests read only the queue. The unit on screen has already been polled, so the level
		// ends when the last unit finishes.
		return getQueueSize() > 0;
	}

	@Override
	public final boolean isEnded() {
		return getQueueSize() == 0;
	}

	@Override
	public final boolean isPressed() {
		// A press in non-interactive play resolves the current accident. Presses are never
		// reported, while release and hold always are.
		if (!interactive)
			AccidentManager.getInstance().resolveCurrent();

		return false;
	}

	@Override
	public final boolean isReleased() {
		return true;
	}

	@Override
	public final boolean isHeld() {
		return true;
	}

	@Override
	protected final void rebuildViews() {
		elementViews.clear();
		bindView(getFocusedElement(), elementViews);
	}

	@Override
	public final boolean startPlay() {
		if (!super.startPlay())
			return false;
		getExtraElements().clear();
		spawnUnit();
		return true;
	}

	@Override
	protected final void prepareElements() {
		// Queues up to maxCount selectable buildings and also keeps each one in the extras, so
		// isSelectable rejects it on later picks. maxCount then becomes the number actually
		// queued.
		ArrayList<GameEntity> layer = CityManager.getInstance().currentCity.buildings;
		for (int i = 0; i < maxCount; ++i) {
			Unit unit = pickSelectable(layer);

			if (unit == null)
				break;

			enqueue((GameEntity) unit);
			getExtraElements().add((GameEntity) unit);
		}
		maxCount = getQueueSize();
	}

	@Override
	protected final void registerExtras() {
		registerElement(getFocusedElement());
	}

	@Override
	public final void showHint() {
		// Shows the units finished out of maxCount. With 5 queued, the queue holds 4 after the
		// first spawn and the count is 0; after the last spawn the count is 4.
		setHintCount(maxCount - getQueueSize() - 1, maxCount);
		super.showHint();
	}

	@Override
	public final void onElementAdded(GameEntity entity) {
		// Serves as the cleanup for a unit leaving play and is called from reset and
		// onElementRemoved. The unit is unhosted, its overlay is cleared, its switch is finished,
		// lastIndex is set to -1 and it is removed from the extras.
		Unit unit = (Unit) entity;
		unit.setHost(null);
		unit.overlayStyle.clear();
		unit.finishSwitch(true, true);
		unit.lastIndex = -1;
		getExtraElements().remove(unit);
		if (unit.isBusy()) {
			unit.tickLogic();
			if (interactive)
				unit.overlayStyle.setVisible(false);
		}
	}

	@Override
	public final void onElementRemoved(GameEntity entity) {
		SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
		onElementAdded(entity);
		// Once the queue is empty, input is reset, the won phase is entered and the level resets.
		// Otherwise the city's active widgets are cleared before the next unit spawns.
		if (isEnded()) {
			InputManager.reset();
			enterPhase(EVENT_WON, true);
			reset(CityManager.getInstance().currentCity);
		} else {
			CityManager.getInstance().currentCity.activeWidgets.clear();
			spawnUnit();
		}
	}
}
