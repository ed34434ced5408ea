/*
 * Keeps one PathPlanner per stage element. Each update refreshes every path and feeds the current
 * element's path tiles to a TileHitTester. It also starts animations and hint sprites for actions
 * whose target tile holds a piece, and keeps a shared piece sprite on the current entity. While
 * the finished flag is set, it pans the city camera ahead along the current path. A press sets
 * that flag and a hold clears it. The owner must be a MatchController whose elements are
 * SelectionMarker and MovingPiece instances.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.android.GAND.stage.PathListener;
import com.solsatra.android.GAND.stage.PathPlanner;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HandlerBehavior extends BaseBehavior implements PathListener {
	/**
	 * One list shared by all instances; isOccupied clears and refills it on each call.
	 */
	private static ArrayList<PathPlanner> scratch = new ArrayList<PathPlanner>();
	/**
	 * Camera dead zone in screen coordinates, fixed at class load. Left is width/3.83, top
	 * height/6.4, right width minus width/6, bottom height minus height/6.4; an 800x480 screen
	 * gives 208, 75, 667, 405.
	 */
	private static int[] screenBounds = new int[] { (int) (GLLib.getScreenWidth() / 3.83F),
			(int) (GLLib.getScreenHeight() / 6.4F),
			GLLib.getScreenWidth() - (int) (GLLib.getScreenWidth() / 6.0F),
			GLLib.getScreenHeight() - (int) (GLLib.getScreenHeight() / 6.4F) };
	/**
	 * Keyed by entity; getCurrentHandler looks up the stage's current entity and gets null when
	 * that entity has no entry.
	 */
	public Map<GameEntity, PathPlanner> handlers;
	private TileHitTester listener;

	public HandlerBehavior(GameStage owner) {
		super(owner);
		this.handlers = new HashMap<GameEntity, PathPlanner>();
		if (this.listener == null) {
			this.listener = new TileHitTester(this);
		}

		// Each element gets a planner from createHandler, so every element must be a
		// SelectionMarker.
		for (int i = 0; i < getStage().getElements().size(); i++) {
			SelectionMarker mover = (SelectionMarker) getStage().getElements().get(i);
			this.handlers.put(mover, createHandler(mover));
		}
	}

	@Override
	public void update(int delta) {
		// Camera follow is skipped entirely on a screen exactly 480 wide. It also needs no running
		// pan tween, the finished flag and a current handler.
		if (GLLib.getScreenWidth() != 480) {
			CameraController view = CityManager.getInstance().cityView;
			PathPlanner handler = getCurrentHandler();
			if ((view.panTween != null ? true : false) == false
					&& getStage().finished && handler != null) {

				BoardTile currentTile = handler.getCurrentTile();
				BoardTile previousTile = handler.getPreviousTile();

				// The current, next and previous tiles are projected in turn. Each result is read
				// into locals before the next call reassigns GeomUtil.tmpFloats.
				float[] sx = GeomUtil.tmpFloats = view.project(
						currentTile.coords[2], currentTile.coords[3],
						currentTile.coords[5]);
				float startX = sx[0];
				float sy = GeomUtil.tmpFloats[1];
				TileMap tilemap = CityManager.getInstance().homeCity.tileMap;

				// The next tile is the current tile's neighbour in the quadrant computed from the
				// previous and current tiles. Its projection sets how far ahead the camera leads.
				int previousQuadrant = TileMap.quadrant(previousTile,
						currentTile);

				BoardTile nextTile = tilemap.getNeighbour(
						handler.getCurrentTile(), previousQuadrant);

				float[] nx = GeomUtil.tmpFloats = view.project(
						nextTile.coords[2], nextTile.coords[3],
						nextTile.coords[5]);
				float endX = nx[0];
				float endY = GeomUtil.tmpFloats[1];
				float[] pr = GeomUtil.tmpFloats = view.project(
						previousTile.coords[2], previousTile.coords[3],
						previousTile.coords[5]);

				float previousX = pr[0];
				float previousY = GeomUtil.tmpFloats[1];

				int x = (int) startX;
				int y = (int) sy;
				int px = (int) previousX;
				int py = (int) previousY;
				// the camera stays put while the current tile is inside the bounds
				// or lies beyond a bound on the far side of the previous tile
				boolean keepCamera = GeomUtil.isInRect(x, y, screenBounds[0],
						screenBounds[1], screenBounds[2], screenBounds[3])
						|| x < screenBounds[0] && x > px
						|| x > screenBounds[2] && x < px
						|| y < screenBounds[1] && y > py
						|| y > screenBounds[3] && y < py;
				if (!keepCamera) {
					// The new centre is the screen middle plus twice the truncated offset of
					// current minus next. On an 800-wide screen, startX 300 and endX 340 give 400
					// + (-40 << 1) = 320. The point is then unprojected for panTo.
					int screenOffsetX = GLLib.getScreenWidth() / 2 + ((int) (startX - endX) << 1);
					int screenOffsetY = GLLib.getScreenHeight() / 2 + ((int) (sy - endY) << 1);
					float[] c = GeomUtil.tmpFloats = view.unproject(screenOffsetX, screenOffsetY);
					view.panTo(c[0], c[1], 500, 0, 0);
				}
			}
		}
		ArrayList<PathPlanner> states = new ArrayList<PathPlanner>(
				this.handlers.values());

		for (int i = 0; i < states.size(); i++) {
			states.get(i).refreshPath();
		}
		if (getCurrentHandler() != null) {
			this.listener.setTiles(getCurrentHandler().getPathTiles());
		}

		// A piece standing on one of an action's target tiles starts that action's animation once
		// and gives the piece two hint sprites. The hidden flag holds this until no piece targets
		// the action, and then it is cleared below.
		for (int i = 0; i < getStage().getActions().size(); i++) {
			BaseSkill action = (BaseSkill) getStage().getActions().get(i);
			boolean targeted = false;

			for (int o = 0; o < getStage().getElements().size(); o++) {
				MovingPiece piece = (MovingPiece) getStage().getElements().get(o);
				BoardTile gridTile = piece.scene.tileMap.findOpenTile(piece.currentPiece);

				if (action.containsTarget(gridTile)) {
					targeted = true;
					if (!action.hidden && !action.isAnimating()) {
						action.startAnimation();
						action.hidden = true;
						// Both hints sit at the piece's x and y, at its tile's coords[5] height.
						// They differ only in the first play argument, 2 or 3.
						piece.secondHint = SpritePool.obtainSprite();
						piece.secondHint.setData(SpriteLoader.getSprite(8));
						piece.secondHint.setPosition((int) piece.getX(), (int) piece.getY());
						piece.secondHint.setSpin(90.0F, 0.0F);
						piece.secondHint.z = piece.currentPiece.coords[5];
						piece.secondHint.play(2, 1, 500);
						piece.secondHint.scaleX = 0.5F;
						piece.secondHint.scaleY = 1.0F;
						piece.hintSprite = SpritePool.obtainSprite();
						piece.hintSprite.setData(SpriteLoader.getSprite(8));
						piece.hintSprite.setPosition((int) piece.getX(), (int) piece.getY());
						piece.hintSprite.setSpin(90.0F, 0.0F);
						piece.hintSprite.z = piece.currentPiece.coords[5];
						piece.hintSprite.play(3, 1, 500);
						piece.hintSprite.scaleX = 0.5F;
						piece.hintSprite.scaleY = 1.0F;
					}
				}
			}

			if (!targeted) {
				action.hidden = false;
			}
		}

		// The shared MovingPiece sprite follows the current entity and is taken out of the city
		// when nothing is focused.
		MovingPiece entity = getStage().getCurrentEntity();
		if (entity != null) {
			MovingPiece.getSprite().setPosition(entity.getX(),
					entity.getY(), entity.getZ());
		} else {
			CityManager.getInstance().currentCity.removeEntity(MovingPiece
					.getSprite());
		}
	}

	protected PathPlanner createHandler(SelectionMarker owner) {
		return new PathPlanner(owner);
	}

	@Override
	public final boolean isApplicable(BoardTile node) {
		// Needs a current handler; with none the call throws NullPointerException.
		return getCurrentHandler().tryMove(node);
	}

	/**
	 * True when another planner has locked onto this same item, compared by reference; planners
	 * whose unit is source are skipped.
	 */
	public final boolean isOccupied(MovingPiece source, Unit item) {
		boolean occupied = false;
		scratch.clear();
		scratch.addAll(this.handlers.values());

		for (int i = 0; i < scratch.size(); i++) {
			PathPlanner handler = scratch.get(i);
			if (handler.lockedTarget == item && handler.unit != source) {
				occupied = true;
				break;
			}
		}
		return occupied;
	}

	public final boolean isAvailable(MovingPiece e) {
		return this.handlers.get(e) == null
				|| this.handlers.get(e).isLocked();
	}

	@Override
	public final void draw() {
		// Two passes call playAlert: locked planners first, unlocked ones second, so the unlocked
		// ones' output comes later in the frame.
		ArrayList<PathPlanner> handlers = new ArrayList<PathPlanner>(
				this.handlers.values());

		int i = 0;

		for (int size = handlers.size(); i < size; i++) {
			if (handlers.get(i).isLocked()) {
				handlers.get(i).playAlert();
			}
		}

		i = 0;
		for (int size = handlers.size(); i < size; i++) {
			if (!handlers.get(i).isLocked()) {
				handlers.get(i).playAlert();
			}
		}
	}

	@Override
	public final boolean isPressed() {

		if (OfflineStoreScreen.getInstance().isVisible()) {
			OfflineStoreScreen.getInstance().resume();
		}

		if (MainMenu.getInstance().isVisible()) {
			MainMenu.getInstance().resume();
			getStage().refreshViews();
		}

		if (!getStage().interactive) {
			AccidentManager.getInstance().applyAccidentEffects(getStage(), false);
		}

		// Before the stage has started or ended, a press takes over the camera, suspends accidents
		// and sets finished, which lets update pan the camera; isHeld clears the last two.
		if (!getStage().isStarted() && !getStage().isEnded()) {
			getStage().activatePointer();

			CityManager.getInstance().currentCity.currentScreen.setCamera(this);
			AccidentManager.getInstance().setSuspended(true);
			getStage().finished = true;
			PathPlanner handler = getCurrentHandler();
			if (handler != null) {
				handler.updateView();
			}
		}

		return true;
	}

	@Override
	public final boolean isReleased() {
		return false;
	}

	@Override
	public final boolean isHeld() {
		// Clears the flags a press set, which stops camera follow until the next press or onEnter.
		PointerInput.updatePointers(false);
		AccidentManager.getInstance().setSuspended(false);
		getStage().finished = false;
		getStage().needsRefresh = false;
		if (getCurrentHandler() != null) {
			getCurrentHandler().requestRedraw();
		}
		return true;
	}

	@Override
	public final void unsubscribe() {
		CityManager.getInstance().currentCity.removeActiveWidget(this.listener);
	}

	@Override
	public void onEnter() {
		CityManager.getInstance().currentCity.currentScreen.setCamera(this);

		AccidentManager.getInstance().setSuspended(true);
		getStage().finished = true;
		subscribe();

		QuestManager.getInstance().dispatchEvent(148, 0, 0, 0, 0);

		for (int i = 0; i < getStage().getElements().size(); i++) {
			((MovingPiece) getStage().getElements().get(i)).slotListener = this;
		}
		// With nothing focused, a random element is picked, so the stage needs at least one
		// element. The focused element must have a planner or ensureStart throws.
		if (getStage().getCurrentEntity() == null) {
			getStage().setFocusedElement(getStage().getElements().get(MathUtil.randomIntInRange(0,
							getStage().getElements().size())));
		}

		getCurrentHandler().ensureStart();
	}

	@Override
	public void onPathStart() {
		getStage().getExtraElements().isEmpty();
	}

	@Override
	public void onPathEnd() {
		// The round is won only once no extra elements remain and the limit timer is paused; the
		// stage is then reset on the current city.
		if (getStage().getExtraElements().isEmpty()
				&& getStage().limitTimer.isPaused()) {

			getStage().enterPhase(GameStage.EVENT_WON, true);

			getStage().reset(CityManager.getInstance().currentCity);
		}
	}

	@Override
	public final void subscribe() {
		CityManager.getInstance().currentCity.addActiveWidget(this.listener);
	}

	@Override
	public final void onExit() {
		// Undoes onEnter: planners are reset, the hit tester is removed from the city, and each
		// piece's slot chooser and listener are cleared.
		ArrayList<PathPlanner> list = new ArrayList<PathPlanner>(
				this.handlers.values());

		for (int i = 0; i < list.size(); i++) {
			list.get(i).reset();
		}

		unsubscribe();

		for (int i = 0; i < getStage().getElements().size(); i++) {
			MovingPiece item = (MovingPiece) getStage().getElements().get(i);
			item.slotChooser = null;
			item.slotListener = null;
		}
	}

	public MatchController getStage() {
		return (MatchController) this.owner;
	}

	public PathPlanner getCurrentHandler() {
		return this.handlers.get(getStage().getCurrentEntity());
	}

	public final void pruneHandlers() {
		// Drops planners whose entity has left the stage's elements or has no host; the keys are
		// copied first so entries can be removed while looping.
		ArrayList<GameEntity> elements = new ArrayList<GameEntity>(
				this.handlers.keySet());

		for (int i = 0; i < elements.size(); i++) {
			GameEntity element = elements.get(i);
			if (!getStage().getElements().contains(element) || element.getHost() == null) {
				this.handlers.remove(element);
			}
		}
	}
}
