package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.IdleStage;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.InputState;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.RadarHud;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One city crisis (accident), the base of the 26 tap challenges. Its row in table 37 is its id.
 * <p>
 * Life cycle: startPlay lays the stage out and prepares its elements; it starts only when
 * hasElements holds. Phase 0 runs the state from createNextState (spawning, intro); when that
 * state hands over to createDefaultState, phase 1 starts and the time limit runs on
 * limitTimer; a stage without such a state starts in phase 1. enterPhase ends the stage
 * with a result event (EVENT_WON when won), which pays the gains or charges the spends; reset
 * clears it, sets phase 4 and lets the manager forget it.
 * <p>
 * Table 37 columns read here: 1 name text, 2 description text, 6 type (0 to 6), 7 HUD icon,
 * 8 time limit in seconds, 9 and 10 the X and Y scales, 11 camera zoom (-1 keeps it), 12 camera
 * scale, 13 music (-1 none), 14 effect sound flag, 15 group type, 16 item type, 17 primary type,
 * 18 spawn mode, 19 marker sprite, 20 marker frame, 22 marker override flag, 23 and 24 the A and
 * B flags, 26 extras' marker flag, 27 marker sprite and 28 its animation for the elements, 29 and 30
 * the same for the extras, 31 linked index, 32 timeout on match flag, 33 reset path on match
 * flag, 34 and 35 the radar cell width and height, 36 the time added per collected action in
 * ms. Column 0 (the name key) and 52 to 62 (punishments and rewards) are read through GameConfig.
 */
public abstract class GameStage implements InputState, TweenListener, Drawable {
	/** Result event of a won stage; any other event ends it as lost. */
	public static final int EVENT_WON = 232460;

	/** Row of this stage in table 37, also its index in AccidentManager.allAccidents. */
	protected int eventId;
	/** Intensity, 0 to 2: picks the reward and punishment columns. */
	public int level;
	/** 0 while spawning or in the intro, 1 while played, 4 once reset. */
	public int phase = 4;
	public boolean interactive;
	public boolean paused;
	public boolean finished;
	/** Started by a quest or the debug menu rather than rolled: no time limit applies. */
	public boolean exitRequested;
	public boolean hasTutorialHint;
	/** The elements carry markers (SelectionMarkers) shown at start and hidden on reset. */
	public boolean elementMarkers;
	public boolean hideOnExit;
	public boolean showTimer = true;
	public boolean scrollable;
	public boolean hasOverride;
	public boolean flagA;
	public boolean flagB;
	public boolean timeoutOnMatch;
	public boolean resetPathOnMatch;
	/** Progress shown on the HUD bar while scrollable, 0 to 1. */
	public float barProgress;
	public int cameraZoom;
	public float cameraScale;
	/** Intro animation (LevelScene plays it), -1 for none. */
	public int introAnimation = -1;
	/** Time limit in ms. */
	public int timeout;
	public int maxCount;
	public int groupType;
	public int itemType;
	public int primaryType;
	public int spawnMode;
	/** Reported with the result; subclasses set it to their spawn type. */
	public int sourceId;
	public int controllerId;
	/** Time added to the limit for each collected action, in ms. */
	public int timePerAction;
	public int linkedIndex;
	public int markerSprite;
	public int markerFrame;
	public int cellWidth;
	public int cellHeight;
	public Timer limitTimer;
	public BaseBehavior currentState;
	public ArrayList<DropTable> bonusGains = new ArrayList<DropTable>();
	public ArrayList<DropTable> bonusSpends = new ArrayList<DropTable>();

	private ArrayList<GameEntity> elements = new ArrayList<GameEntity>();
	protected ArrayList<GameEntity> extraElements = new ArrayList<GameEntity>();
	protected ArrayList<GameEntity> activeElements = new ArrayList<GameEntity>();
	protected ArrayList<GameEntity> queue = new ArrayList<GameEntity>();
	protected ArrayList<Unit> candidates = new ArrayList<Unit>();
	protected ArrayList<BoardTile> reserved = new ArrayList<BoardTile>();
	protected ArrayList<BaseSkill> pendingActions = new ArrayList<BaseSkill>();
	protected Map<GameEntity, RadarHud> elementViews = new HashMap<GameEntity, RadarHud>();
	protected GameEntity focusedElement;
	private int pointerMode = -1;
	private boolean started;
	private int hintDone = -1;
	private int hintTotal = -1;

	private final TimerCallback timeLimit = new TimerCallback() {
		public void onExpired(Timer timer) {
			// Time is up: a rolled stage that is still played is lost.
			if (timer == limitTimer && isPlaying() && !exitRequested) {
				AccidentManager.getInstance().stopAccident();
			}
		}

		public void onTick(Timer timer) {
			refreshState();
		}
	};

	public GameStage(int id) {
		eventId = id;
	}

	private int column(int column) {
		return OdsTables.getIntValue(37, column, eventId);
	}

	public final int getSceneId() {
		return eventId;
	}

	/** Accident type, 0 to 6, as named by AccidentManager.accidentTypeNames. */
	public final int getType() {
		return column(6);
	}

	/** The name text. */
	public final int getNameText() {
		return column(1);
	}

	public final int getDescriptionText() {
		return column(2);
	}

	public final int getIntroAnimation() {
		return introAnimation;
	}

	public final int getHudIcon() {
		return column(7);
	}

	public final String getTitle() {
		return OdsTables.getStringValue(37, 0, eventId);
	}

	public final int getMusicId() {
		return column(13);
	}

	public final boolean hasEffectSound() {
		return column(14) != 0;
	}

	public final float getScaleX() {
		return OdsTables.getFloatValue(37, 9, eventId);
	}

	public final float getScaleY() {
		return OdsTables.getFloatValue(37, 10, eventId);
	}

	public final boolean hasElementMarkers() {
		return elementMarkers;
	}

	public final boolean hasExtraMarkers() {
		return column(26) != 0;
	}

	public final int getElementMarkerSprite() {
		return column(27);
	}

	public final int getElementMarkerAnimation() {
		return column(28);
	}

	public final int getExtraMarkerSprite() {
		return column(29);
	}

	public final int getExtraMarkerAnimation() {
		return column(30);
	}

	public final int getMaxCount() {
		return maxCount;
	}

	public final int getMarkerSprite() {
		return markerSprite;
	}

	public final int getMarkerFrame() {
		return markerFrame;
	}

	public final boolean hasTutorialHint() {
		return hasTutorialHint;
	}

	public final boolean isScrollable() {
		return scrollable;
	}

	public final float getBarProgress() {
		return barProgress;
	}

	public final void setLevel(int intensity) {
		// Type 6 rolls intensity 0; an unknown type rolls -1, which takes the lowest tier.
		level = intensity < 0 ? 0 : intensity;
	}

	public final boolean isPlaying() {
		return phase == 1;
	}

	/** True once the goal is reached and the stage only waits for its closing animation. */
	public final boolean isStarted() {
		return started;
	}

	public void markEnded() {
		started = true;
	}

	/** While waiting, the time limit stands still. */
	public final void setWaiting(boolean waiting) {
		if (limitTimer == null) {
			return;
		}
		if (waiting) {
			limitTimer.pause();
		} else if (!paused) {
			limitTimer.unpause();
		}
	}

	// -- Start -------------------------------------------------------------------------------

	/**
	 * Lays the stage out and prepares its elements. On success the HUD takes this stage, the
	 * rewards are set aside, the time limit is armed (paused until play) and phase 0 begins, or
	 * play (phase 1) for a stage that has no opening state. AccidentManager.startAccident calls it;
	 * a stage without elements does not start.
	 */
	public boolean startPlay() {
		initLayout();
		prepareElements();
		if (!hasElements()) {
			return false;
		}
		float gain = GameConfig.getInstance().getAccidentReward(eventId, level, 0);
		float cash = GameConfig.getInstance().getAccidentReward(eventId, level, 3);
		float punishment = GameConfig.getInstance().getAccidentPunishmentIntensity(eventId, level);
		bonusGains.clear();
		bonusSpends.clear();
		bonusGains.add(new DropTable(0, (int) gain));
		bonusGains.add(new DropTable(3, (int) cash));
		// A lost stage costs its punishment share of the cash it would have paid.
		bonusSpends.add(new DropTable(3, (int) (cash * punishment)));
		limitTimer = new Timer(timeout, 1000, timeLimit);
		limitTimer.pause();
		GameHudScene.getInstance().model = this;
		// A stage without an opening state plays at once: the HUD's arrival starts its time.
		BaseBehavior next = createNextState();
		phase = next != null ? 0 : 1;
		setState(next != null ? next : createDefaultState());
		return true;
	}

	/** Reads the per-round values from table 37; subclasses read their scales after it. */
	protected void initLayout() {
		started = false;
		finished = false;
		paused = false;
		interactive = false;
		barProgress = 0.0F;
		maxCount = 0;
		hintDone = -1;
		hintTotal = -1;
		timeout = column(8) * 1000;
		cameraZoom = column(11);
		cameraScale = OdsTables.getFloatValue(37, 12, eventId);
		groupType = column(15);
		itemType = column(16);
		primaryType = column(17);
		spawnMode = column(18);
		markerSprite = column(19);
		markerFrame = column(20);
		hasOverride = column(22) != 0;
		flagA = column(23) != 0;
		flagB = column(24) != 0;
		sourceId = eventId;
		linkedIndex = column(31);
		timeoutOnMatch = column(32) != 0;
		resetPathOnMatch = column(33) != 0;
		cellWidth = column(34);
		cellHeight = column(35);
		timePerAction = column(36);
	}

	/** Places the stage's pieces; stages that work on buildings spawn their extras first. */
	protected void prepareElements() {
		applyStepElements();
	}

	/**
	 * Picks the buildings of the group (or item) type and spawns maxCount of them, and one at
	 * least, as extras (BonusScene sets no count and pairs its one item with one extra).
	 */
	protected void spawnElements() {
		GameWorld city = CityManager.getInstance().currentCity;
		if (groupType != -1) {
			filterCandidates(city.getBuildingsOfType(groupType));
		} else if (itemType != -1) {
			filterCandidates(city.findBuildingsById(itemType));
		} else {
			candidates.clear();
		}
		for (int i = 0; (i == 0 || i < maxCount) && !candidates.isEmpty(); i++) {
			addRandomElement(candidates);
		}
		candidates.clear();
	}

	/** With a marker override, every extra shows the marker sprite. */
	protected final void applyOverrides() {
		if (!hasOverride) {
			return;
		}
		for (int i = 0; i < extraElements.size(); i++) {
			((Unit) extraElements.get(i)).sprite = createMarker();
		}
	}

	/** Places the stage's own pieces once the extras are known. */
	protected void applyStepElements() {
		linkElements();
	}

	public abstract boolean hasElements();

	/** The goal is reached. */
	public boolean isEnded() {
		return elements.isEmpty() && extraElements.isEmpty();
	}

	protected boolean isSelectable(Unit unit) {
		return unit.isActive() && !unit.isLocked() && !extraElements.contains(unit);
	}

	protected void filterCandidates(List<Unit> buildings) {
		candidates.clear();
		for (int i = 0; i < buildings.size(); i++) {
			Unit unit = buildings.get(i);
			if (isSelectable(unit)) {
				candidates.add(unit);
			}
		}
	}

	/** A random selectable unit of the list, or null. */
	protected final Unit pickSelectable(ArrayList<GameEntity> entities) {
		filterCandidates((List) entities);
		if (candidates.isEmpty()) {
			return null;
		}
		Unit unit = candidates.get(MathUtil.randomIntInRange(0, candidates.size()));
		candidates.clear();
		return unit;
	}

	protected final void addRandomElement(ArrayList<Unit> units) {
		Unit unit = units.remove(MathUtil.randomIntInRange(0, units.size()));
		addExtraElement(unit);
	}

	// -- Behaviour states --------------------------------------------------------------------

	/** The state that plays the stage (phase 1). */
	public BaseBehavior createDefaultState() {
		return new IdleStage();
	}

	/** The state that opens the stage (phase 0), null for none; leaving it starts play. */
	public BaseBehavior createNextState() {
		return null;
	}

	public void setState(BaseBehavior state) {
		BaseBehavior old = currentState;
		currentState = state;
		if (old != null) {
			old.onExit();
		}
		if (state != null) {
			state.onEnter();
		}
		onBehaviorChanged(state);
	}

	/** Called after every state change. */
	public void onBehaviorChanged(BaseBehavior behavior) {
		showHint();
	}

	/** Play begins: the extras listen for taps. */
	public void onSetup() {
		registerExtras();
	}

	/** Starts the time limit (play begins right after) and shows the radar arrows and the progress. */
	public final void activatePointer() {
		if (limitTimer != null && phase != 4 && !paused && !exitRequested) {
			limitTimer.unpause();
		}
		rebuildViews();
		refreshViews();
		showHint();
	}

	public final boolean hasPointerMode() {
		return pointerMode != -1;
	}

	public final void setPointerMode(int mode) {
		pointerMode = mode;
	}

	public GameEntity getFocusedElement() {
		return focusedElement;
	}

	/** With a pointer mode, the hint arrow follows the focused element. */
	public void setFocusedElement(GameEntity entity) {
		focusedElement = entity;
		if (entity != null && hasPointerMode() && interactive) {
			HintOverlay hint = HintOverlay.getInstance();
			hint.showAtPosition(entity.getX(), entity.getY(), entity.getZ());
			hint.setArrowSide(pointerMode);
		}
	}

	/** Where the camera looks: the focused element, else the first extra, else the first element. */
	public Vector3 getFocusPoint() {
		GameEntity entity = focusedElement;
		if (entity == null) {
			entity = getFirstExtraElement();
		}
		if (entity == null) {
			entity = getFirstElement();
		}
		Vector3 point = new Vector3();
		if (entity != null) {
			point.set(entity.getX(), entity.getY(), entity.getZ());
		}
		return point;
	}

	// -- Elements ----------------------------------------------------------------------------

	public final ArrayList<GameEntity> getElements() {
		return elements;
	}

	public final GameEntity getFirstElement() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	public void addElement(GameEntity entity) {
		elements.add(entity);
		entity.setHost(this);
	}

	public void removeElement(GameEntity entity) {
		elements.remove(entity);
		activeElements.remove(entity);
		if (entity.getHost() == this) {
			entity.setHost(null);
		}
		if (entity == focusedElement) {
			focusedElement = null;
		}
	}

	public final ArrayList<GameEntity> getExtraElements() {
		return extraElements;
	}

	public final GameEntity getFirstExtraElement() {
		return extraElements.isEmpty() ? null : extraElements.get(0);
	}

	public final void addExtraElement(GameEntity entity) {
		extraElements.add(entity);
	}

	public void removeExtraElement(GameEntity entity) {
		extraElements.remove(entity);
		unregisterElement(entity);
	}

	/** Hosts the elements and extras here, so their taps reach this stage. */
	public void linkElements() {
		for (int i = 0; i < elements.size(); i++) {
			linkElement(elements.get(i));
		}
		for (int i = 0; i < extraElements.size(); i++) {
			linkElement(extraElements.get(i));
		}
	}

	protected final void linkElement(GameEntity entity) {
		entity.setHost(this);
	}

	/** The entity listens to the accident manager until unregistered. */
	protected final void registerElement(GameEntity entity) {
		if (entity == null) {
			return;
		}
		entity.setHost(this);
		ArrayList<GameEntity> listeners = AccidentManager.getInstance().listeners;
		if (!listeners.contains(entity)) {
			listeners.add(entity);
		}
	}

	protected final void unregisterElement(GameEntity entity) {
		AccidentManager.getInstance().removeListener(entity);
	}

	protected void registerExtras() {
		for (int i = 0; i < extraElements.size(); i++) {
			registerElement(extraElements.get(i));
		}
	}

	/** The marker shown over a unit the player has to tap. */
	public final Sprite createMarker() {
		return new Sprite(markerSprite, markerFrame);
	}

	// -- Queue -------------------------------------------------------------------------------

	public final void enqueue(GameEntity entity) {
		queue.add(entity);
	}

	public final GameEntity pollQueue() {
		return queue.isEmpty() ? null : queue.remove(0);
	}

	public final int getQueueSize() {
		return queue.size();
	}

	public final void clearQueue() {
		queue.clear();
	}

	/** Sends every queued skill into the city at once. */
	protected final void drainQueue() {
		GameWorld city = CityManager.getInstance().currentCity;
		while (!queue.isEmpty()) {
			GameEntity entity = queue.remove(0);
			if (entity instanceof BaseSkill) {
				((BaseSkill) entity).activate(city);
			}
		}
	}

	// -- Views -------------------------------------------------------------------------------

	protected final void bindView(GameEntity entity, Map<GameEntity, RadarHud> views) {
		if (entity != null) {
			views.put(entity, LayerManager.createSprite(entity, 0, true, true, 5000, 0));
		}
	}

	/** Shows the radar arrow of every listed entity that has one. */
	protected final void selectElements(int mode, ArrayList<GameEntity> list, Map<GameEntity, RadarHud> views, int maxDistance) {
		for (int i = 0; i < list.size(); i++) {
			RadarHud view = views.get(list.get(i));
			if (view != null) {
				view.mode = mode;
				view.maxDistance = maxDistance;
				view.onBack();
			}
		}
	}

	protected void rebuildViews() {
		elementViews.clear();
		for (int i = 0; i < elements.size(); i++) {
			bindView(elements.get(i), elementViews);
		}
	}

	protected void refreshViews() {
		selectElements(0, elements, elementViews, 5000);
	}

	// -- Progress and HUD --------------------------------------------------------------------

	/** Done out of total; -1 hides the count. */
	public final void setHintCount(int done, int total) {
		hintDone = done;
		hintTotal = total;
	}

	public void showHint() {
		GameHudScene hud = GameHudScene.getInstance();
		if (hud.model != this || !hud.running) {
			return;
		}
		if (hintTotal < 0 || phase == 0) {
			hud.getChildAsLabel(4).setActive(false);
		} else {
			hud.getChildAsLabel(4).setActive(true);
			hud.getChildAsLabel(4).setText(hintDone + "/" + hintTotal);
		}
	}

	/** Pushes the progress to the HUD bar. */
	protected void applyBarProgress() {
		GameHudScene hud = GameHudScene.getInstance();
		if (scrollable && hud.model == this && hud.running) {
			hud.setProgress(barProgress);
		}
	}

	/** Keeps the HUD timer current while played. */
	public void refreshState() {
		GameHudScene hud = GameHudScene.getInstance();
		if (isPlaying() && showTimer && !exitRequested && hud.model == this && hud.running) {
			hud.setTimer(limitTimer.getRemaining());
		}
	}

	// -- Frame -------------------------------------------------------------------------------

	public void update(int dt) {
		if (paused) {
			return;
		}
		if (currentState != null) {
			currentState.update(dt);
		}
		refreshState();
	}

	public void draw() {
		if (currentState != null) {
			currentState.draw();
		}
	}

	/** A tap on the city while this stage runs goes to the tile under it. */
	public void onValueChanged(int x, int y) {
		if (isPlaying()) {
			handleEvent(GameWorld.findTileAt(x, y));
		}
	}

	public boolean handleEvent(BoardTile tile) {
		return tile != null && currentState != null && currentState.isApplicable(tile);
	}

	public void pause() {
		paused = true;
		if (limitTimer != null) {
			limitTimer.pause();
		}
	}

	public void resume() {
		paused = false;
		if (limitTimer != null && isPlaying() && !exitRequested) {
			limitTimer.unpause();
		}
	}

	// -- Input -------------------------------------------------------------------------------

	/** A tap outside gameplay brings the camera to the stage first. */
	public boolean isPressed() {
		if (!interactive) {
			AccidentManager.getInstance().resolveCurrent();
		}
		return currentState != null && currentState.isPressed();
	}

	public boolean isReleased() {
		return currentState != null && currentState.isReleased();
	}

	public boolean isHeld() {
		return currentState != null && currentState.isHeld();
	}

	/** A tapped extra counts when it belongs to this stage. */
	public boolean canAcceptElement(GameEntity entity) {
		if (!interactive) {
			AccidentManager.getInstance().resolveCurrent();
		}
		return extraElements.contains(entity);
	}

	/** An extra that timed out leaves the stage. */
	public void onElementAdded(GameEntity entity) {
		if (extraElements.contains(entity)) {
			removeExtraElement(entity);
			showHint();
		}
	}

	/** The entity's progress ring is full. */
	public void onElementRemoved(GameEntity entity) {
		removeElement(entity);
		showHint();
	}

	/** The entity's progress ring ran empty. */
	public void onLeave() {
		showHint();
	}

	public void onComplete(Tween tween) {
		if (isPlaying() && isEnded()) {
			enterPhase(EVENT_WON, true);
			reset(CityManager.getInstance().currentCity);
		}
	}

	public void onSkillFinished(BaseSkill skill) {
		showHint();
	}

	// -- Gameplay view -----------------------------------------------------------------------

	/** The camera has come to the stage (AccidentManager.applyAccidentEffects). */
	public void enterGameplay() {
		interactive = true;
		if (currentState != null) {
			currentState.onActivate();
		}
		GameHudScene hud = GameHudScene.getInstance();
		if (hud.model == this && hud.running) {
			hud.updateButtons(true);
		}
	}

	/** Back to the city view: the camera scale returns and the hint arrow goes. */
	public void leaveScene() {
		interactive = false;
		if (currentState != null) {
			currentState.onDeactivate();
		}
		CameraController camera = CityManager.getInstance().cityView;
		camera.tweenScale(camera.getScale(), AccidentManager.getInstance().savedLevel, 500, 0);
		if (hideOnExit) {
			HintOverlay.getInstance().resume();
		}
		GameHudScene hud = GameHudScene.getInstance();
		if (hud.model == this && hud.running) {
			hud.updateButtons(false);
		}
	}

	// -- End ---------------------------------------------------------------------------------

	/** Ends the stage with a result event; with cleanup the elements lose their tap overlays. */
	public void enterPhase(int event, boolean cleanup) {
		if (cleanup) {
			GameWorld city = CityManager.getInstance().currentCity;
			for (int i = 0; i < elements.size(); i++) {
				GameEntity entity = elements.get(i);
				if (entity.overlay != null) {
					city.removeWidgetEverywhere(entity.overlay);
				}
			}
		}
		switchPhase(event);
	}

	/**
	 * Reports the result, pays the gains of a won stage or charges the spends of a lost one, and
	 * leaves gameplay.
	 */
	public void switchPhase(int event) {
		if (limitTimer != null) {
			limitTimer.pause();
		}
		StatsReporter.trackListEvent(232448, event, sourceId, bonusGains, bonusSpends);
		if (event == EVENT_WON) {
			for (int i = 0; i < bonusGains.size(); i++) {
				DropTable gain = bonusGains.get(i);
				Resources2.applyResourceGain(gain.getKind(), gain.getCount());
			}
		} else {
			for (int i = 0; i < bonusSpends.size(); i++) {
				DropTable spend = bonusSpends.get(i);
				if (spend.getCount() > 0) {
					spend.apply();
				}
			}
		}
		if (interactive) {
			leaveScene();
		}
		HintOverlay.getInstance().resume();
		AccidentManager.getInstance().releaseLocks();
	}

	/** Clears the stage from the city; the manager then forgets it. */
	public void reset(GameWorld world) {
		// With phase 4 set, the leaving state restores nothing; subclasses set their next state
		// after this.
		phase = 4;
		if (currentState != null) {
			currentState.onExit();
			currentState = null;
		}
		if (limitTimer != null) {
			limitTimer.reset();
		}
		for (int i = 0; i < elements.size(); i++) {
			GameEntity entity = elements.get(i);
			if (entity.getHost() == this) {
				entity.setHost(null);
			}
		}
		for (int i = 0; i < extraElements.size(); i++) {
			GameEntity entity = extraElements.get(i);
			unregisterElement(entity);
			if (entity.getHost() == this) {
				entity.setHost(null);
			}
		}
		elements.clear();
		extraElements.clear();
		activeElements.clear();
		queue.clear();
		elementViews.clear();
		focusedElement = null;
		interactive = false;
		AccidentManager manager = AccidentManager.getInstance();
		if (manager.currentAccident == this) {
			manager.finishAccident();
		}
	}
}
