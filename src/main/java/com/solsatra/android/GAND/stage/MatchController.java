package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.Indicator;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.PathHint;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.DelegatingBehavior;
import com.solsatra.android.GAND.screen.RadarHud;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.CollectSkill;
import com.solsatra.android.GAND.actions.OrbitSkill;
import com.solsatra.android.GAND.actions.PulseSprite;
import com.solsatra.android.GAND.actions.ShieldSkill;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.HandlerBehavior;
import com.solsatra.android.GAND.behavior.IdleStage;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stage whose elements are MovingPieces and whose extra elements are Units. It also owns a list of
 * skills spawned on board tiles, which are ticked, viewed and fired through the overrides below.
 */
public class MatchController extends GameStage {
    /**
     * These static lists are shared by every instance. tileCandidates is scratch space for
     * fillCandidates and spawnRandomAction, and is emptied once fillCandidates is done.
     */
    protected static ArrayList<BoardTile> tileCandidates = new ArrayList();
    protected static ArrayList<BoardTile> spareTiles = new ArrayList();
    protected static ArrayList<MovingPiece> units = new ArrayList();
    private int endDelay;
    private PathHint grid;
    protected Map<GameEntity, RadarHud> stateByEntity;
    private int startDelay;
    protected ArrayList<GameEntity> actions;
    private List<BoardTile> selectedCards;
    private int slotIndex;
    public boolean needsRefresh;

    public MatchController(int evid) {
        super(evid);
        selectedCards = new ArrayList();
        actions = new ArrayList();
        stateByEntity = new HashMap();
        grid = new PathHint();
        needsRefresh = true;
        new ArrayList();
        // Delays and slot index come from table 37 for this event. A negative slotIndex makes
        // linkElements leave the actions' lastIndex alone.
        startDelay = OdsTables.getIntValue(37, 69, eventId);
        endDelay = OdsTables.getIntValue(37, 72, eventId);
        slotIndex = OdsTables.getIntValue(37, 65, eventId);
    }

    public static BaseActionState wrapUnit(MovingPiece u) {
        return new DelegatingBehavior(u);
    }

    /**
     * Every element must be a SelectionMarker, or the cast throws. Only markers whose table 5,
     * column 11 entry is 1 have their highlight toggled.
     */
    private void applyActive(boolean active) {
        ArrayList<GameEntity> elements = getElements();
        int size = elements.size();
        for (int a = 0; a < size; a++) {
            SelectionMarker unit = (SelectionMarker) elements.get(a);
            boolean isActive = OdsTables.getIntValue(5, 11, unit.entityId) == 1;
            if (isActive) {
                unit.setHighlighted(active);
            }
        }
    }

    @Override
    public void switchPhase(int oldSubState) {
        super.switchPhase(oldSubState);
        for (int a = 0; a < getElements().size(); a++) {
            MovingPiece unit = (MovingPiece) getElements().get(a);
            // The widget is removed before the overlay is nulled, because the reference is lost
            // afterwards.
            CityManager.getInstance().currentCity.removeWidgetEverywhere(unit.overlay);
            unit.setOverlay(null);
        }
        applyActive(false);
        if (hasOverride) {
            for (int a = 0; a < getExtraElements().size(); a++) {
                getExtraElements().get(a).overlayStyle.setVisible(false);
            }
        }
        selectedCards.clear();
        grid.reset();
        // The accident manager resumes only if the stage had reached the finished state.
        if (finished) {
            AccidentManager.getInstance().setSuspended(false);
        }
        CityManager.getInstance().currentCity.removeEntity(MovingPiece.getSprite());
    }

    @Override
    public void update(int dt) {
        super.update(dt);
        // The size is read once, so an action added during this pass is first ticked on the next
        // update.
        int size = actions.size();
        for (int a = 0; a < size; a++) {
            GameEntity action = actions.get(a);
            action.select(dt);
        }
    }

    public Unit resolveSlot(MovingPiece requester, BoardTile t) {
        return findSlotFor(t);
    }

    public void onTurnEnd(MovingPiece requester, Unit card) {
        // finished is cleared before markEnded, so handleEvent and onValueChanged ignore input
        // until it is set again.
        finished = false;
        markEnded();
        // The handler pruning applies only while the state is a HandlerBehavior.
        if (currentState instanceof HandlerBehavior) {
            ((HandlerBehavior) currentState).pruneHandlers();
        }
    }

    @Override
    public void reset(GameWorld board) {
        int a;
        if (hasElementMarkers()) {
            ArrayList<GameEntity> elements = getElements();
            int size = elements.size();
            for (a = 0; a < size; a++) {
                ((SelectionMarker) elements.get(a)).hideMarker();
            }
        }
        if (hasExtraMarkers()) {
            ArrayList<GameEntity> extras = getExtraElements();
            int size2 = extras.size();
            for (a = 0; a < size2; a++) {
                ((SelectionMarker) extras.get(a)).hideMarker();
            }
        }
        // The flags are checked per extra, so each extra can get one hook, both or neither.
        for (a = 0; a < getExtraElements().size(); a++) {
            if (flagA) {
                ((Unit) getExtraElements().get(a)).removeParticleEmitter();
            }
            if (flagB) {
                ((Unit) getExtraElements().get(a)).releaseSpritesAndSound();
            }
        }
        for (a = 0; a < getElements().size(); a++) {
            GameEntity unit = getElements().get(a);
            unit.setHost(null);
            // The widget is removed before the overlay is nulled. This also undoes the slotLocked
            // set in addElement.
            board.removeWidgetEverywhere(unit.overlay);
            unit.setOverlay(null);
            ((MovingPiece) unit).slotLocked = false;
        }
        // Every pending action fires on the board before the list is cleared, so none is dropped
        // unfired.
        int i = 0;
        for (int sz = actions.size(); i < sz; i++) {
            ((BaseSkill) actions.get(i)).activate(board);
        }
        actions.clear();
        super.reset(board);
        // The idle state is set after super.reset so the base reset cannot overwrite it.
        setState(new IdleStage());
    }

    public void removeAction(GameWorld board, BaseSkill action) {
        // The action is taken out of the list first, so later update passes no longer tick it.
        actions.remove(action);
        action.spawnSpriteEffect();
        action.activate(board);
    }

    @Override
    public final void addElement(GameEntity item) {
        // Each MovingPiece added starts with a fresh ActionBehavior, no slot callbacks and its
        // slot locked until reset.
        if (item instanceof MovingPiece) {
            MovingPiece unit = (MovingPiece) item;
            unit.changeState(new ActionBehavior(unit));
            unit.slotChooser = null;
            unit.slotListener = null;
            unit.rotationSpeed = 90.0f;
            unit.slotLocked = true;
        }
        super.addElement(item);
    }

    @Override
    public final boolean handleEvent(BoardTile t) {
        // Input counts only once the stage is finished and holds at least one element.
        if (!finished || getElements().isEmpty()) {
            return false;
        }
        return currentState.isApplicable(t);
    }

    public Unit findSlotFor(BoardTile t) {
        // A tile maps to the first extra element only if it is selected. A null result is what
        // tryPlace treats as a rejection.
        return selectedCards.contains(t) ? (Unit) getFirstExtraElement() : null;
    }

    public boolean tryPlace(MovingPiece u, BoardTile t) {
        boolean accepted = resolveSlot(u, t) != null;
        // A rejected placement leaves progress and the hint untouched.
        if (accepted) {
            setHintCount(1, 1);
            showHint();
        }
        return accepted;
    }

    @Override
    public void leaveScene() {
        super.leaveScene();
        if (((MovingPiece) super.getFocusedElement()) != null) {
            CityManager.getInstance().currentCity.removeEntity(MovingPiece.getSprite());
        }
        // This mirrors enterGameplay, which unsubscribes the same state.
        currentState.subscribe();
    }

    protected void refreshSelection(Unit selected) {
        if (selectedCards.isEmpty()) {
            grid.reset();
        } else {
            // The grid receives a copy, so later edits to selectedCards do not change the path it
            // holds.
            ArrayList path = new ArrayList(selectedCards);
            grid.setItems(path, -1, false);
        }
    }

    public void onCardTapped(BoardTile t) {
    }

    @Override
    protected final void filterCandidates(List<Unit> candidates) {
        // Only BattleScenes not marked excluded reach the base filter. The caller's list is left
        // unchanged.
        List<Unit> cards = new ArrayList();
        for (int a = 0; a < candidates.size(); a++) {
            if (candidates.get(a) instanceof BattleScene && !((BattleScene) candidates.get(a)).hasController()) {
                cards.add(candidates.get(a));
            }
        }
        super.filterCandidates(cards);
    }

    @Override
    public void setFocusedElement(GameEntity c) {
        // Nothing happens when focus is set to the element already focused.
        if (c != ((MovingPiece) super.getFocusedElement())) {
            needsRefresh = true;
            super.setFocusedElement(c);
            // This cast needs currentState to be a HandlerBehavior whenever a non-null element
            // gains focus.
            if (((MovingPiece) super.getFocusedElement()) != null) {
                ((HandlerBehavior) currentState).getCurrentHandler().ensureStart();
            }
            // Every element other than the new focus goes back to a fresh ActionBehavior.
            for (int a = 0; a < getElements().size(); a++) {
                GameEntity cr = getElements().get(a);
                if (cr != c) {
                    cr.changeState(new ActionBehavior((MovingPiece) cr));
                }
            }
        }
    }

    @Override
    public boolean hasElements() {
        // This is true only when both lists are non-empty.
        return (getExtraElements().isEmpty() || getElements().isEmpty()) ? false : true;
    }

    @Override
    public void enterGameplay() {
        super.enterGameplay();
        CityManager cm = CityManager.getInstance();
        // The shared indicator is added only with a focused element, before start and end, and
        // only if it is not already among the effects. The last check keeps it from being added
        // twice.
        if (!(((MovingPiece) super.getFocusedElement()) == null || isEnded() || isStarted() || cm.currentCity.effects.contains(MovingPiece.getSprite()))) {
            Indicator indicator = MovingPiece.getSprite();
            indicator.animation = (MovingPiece) super.getFocusedElement();
            cm.currentCity.addEntity(indicator);
        }
        if (currentState != null) {
            currentState.unsubscribe();
        }
    }

    @Override
    public final void refreshViews() {
        super.refreshViews();
        selectElements(startDelay, actions, stateByEntity, endDelay);
    }

    @Override
    public void refreshState() {
        super.refreshState();
        if (interactive) {
            flushLayout();
        }
        if (isPlaying()) {
            int i = 0;
            for (int sz = actions.size(); i < sz; i++) {
                actions.get(i).updateEntity();
            }
        }
    }

    @Override
    public BaseBehavior createDefaultState() {
        return new HandlerBehavior(this);
    }

    @Override
    public final void markEnded() {
        // The indicator is taken down at start, matching the isStarted check in enterGameplay.
        super.markEnded();
        grid.highlight();
        CityManager.getInstance().currentCity.removeEntity(MovingPiece.getSprite());
    }

    @Override
    protected void applyStepElements() {
        super.applyStepElements();
        applyActive(true);
    }

    @Override
    protected final void rebuildViews() {
        super.rebuildViews();
        // The map is rebuilt from scratch, so entities no longer in actions lose their views.
        stateByEntity.clear();
        int i = 0;
        for (int sz = actions.size(); i < sz; i++) {
            bindView(actions.get(i), stateByEntity);
        }
    }

    @Override
    public boolean startPlay() {
        if (!super.startPlay()) {
            return false;
        }
        // Intro animations are skipped only when a tutorial hint is shown and no exit was
        // requested.
        if (!hasTutorialHint() || exitRequested) {
            playInAnimations();
        }
        for (int a = 0; a < getExtraElements().size(); a++) {
            if (hasOverride) {
                ((Unit) getExtraElements().get(a)).overlayStyle.setVisible(true);
            }
        }
        needsRefresh = true;
        return true;
    }

    @Override
    protected void prepareElements() {
        applyStepElements();
        // Spawning and round setup are skipped when there are no elements.
        if (!getElements().isEmpty()) {
            spawnElements();
            setupRound();
        }
    }

    /**
     * This value picks the skill class in spawnRandomAction. The default of 3 gives OrbitSkill.
     */
    protected int getBatchSize() {
        return 3;
    }

    public void onBeforeStart() {
    }

    protected void fillCandidates() {
        actions.clear();
        ArrayList<Category> TYPES = TileManager.getTiles();
        GameWorld board = CityManager.getInstance().homeCity;
        TileMap tiles = board.tileMap;
        for (int a = 0; a < TYPES.size(); a++) {
            Category categoryData = TYPES.get(a);
            if (categoryData != null) {
                BoardController gemData = board.tileMap.renderer;
                // The scratch list is rebuilt per category: its tiles, minus typeB gems, minus the
                // open tile under each element's current piece.
                tileCandidates.clear();
                tileCandidates.addAll(categoryData.getVisibleTiles());
                tileCandidates.removeAll(gemData.typeBGems);
                for (int i = 0; i < getElements().size(); i++) {
                    tileCandidates.remove(tiles.findOpenTile(((MovingPiece) getElements().get(i)).currentPiece));
                }
                // one action for every ten remaining tiles of the category
                int count = tileCandidates.size();
                if (count != 0) {
                    // Integer division means 25 remaining tiles give 2 actions and 9 give none.
                    int amount = count / 10;
                    for (int b = 0; b < amount; b++) {
                        spawnRandomAction();
                    }
                }
            }
        }
        tileCandidates.clear();
    }

    public final void playInAnimations() {
        int a;
        if (hasElementMarkers()) {
            ArrayList<GameEntity> elements = getElements();
            int size = elements.size();
            for (a = 0; a < size; a++) {
                ((SelectionMarker) elements.get(a)).showMarker(true, getElementMarkerSprite(), getElementMarkerAnimation(), 1, -1);
            }
        }
        if (hasExtraMarkers()) {
            ArrayList<GameEntity> extras = getExtraElements();
            int size2 = extras.size();
            for (a = 0; a < size2; a++) {
                ((SelectionMarker) extras.get(a)).showMarker(true, getExtraMarkerSprite(), getExtraMarkerAnimation(), 1, -1);
            }
        }
    }

    protected void setupRound() {
        // In spawn mode 3, the selection is taken from the first extra element instead of the list
        // built here.
        if (spawnMode == 3) {
            selectedCards = new ArrayList<BoardTile>(Arrays.asList(((Unit) getFirstExtraElement()).getTiles()));
        }
        refreshSelection(null);
        // Progress starts at 0 out of the number of extra elements.
        setHintCount(0, getExtraElements().size());
        showHint();
    }

    protected BaseSkill spawnRandomAction() {
        GameWorld board = CityManager.getInstance().homeCity;
        TileMap tiles = board.tileMap;
        // tileCandidates must be non-empty. fillCandidates calls this only after its count check.
        int indx = MathUtil.randomIntInRange(0, tileCandidates.size());
        BoardTile t = tileCandidates.get(indx);
        tileCandidates.remove(indx);
        // The skill is built on the open tile resolved from the random pick, not on the pick
        // itself.
        t = tiles.findOpenTile(t);
        BaseSkill action;
        int type = getBatchSize();
        // 3 gives an OrbitSkill that also receives the size, 4 a ShieldSkill, 5 a CollectSkill and
        // 6 a PulseSprite. Any other value gives a BaseSkill carrying the size.
        switch (type) {
            case 3:
                action = new OrbitSkill(board, new BoardTile[]{t}, type);
                break;
            case 4:
                action = new ShieldSkill(board, new BoardTile[]{t});
                break;
            case 5:
                action = new CollectSkill(board, new BoardTile[]{t});
                break;
            case 6:
                action = new PulseSprite(board, new BoardTile[]{t});
                break;
            default:
                action = new BaseSkill(board, new BoardTile[]{t}, type);
                break;
        }
        actions.add(action);
        action.setHost(this);
        tileCandidates.remove(t);
        return action;
    }

    public final MovingPiece getCurrentUnit() {
        return (MovingPiece) super.getFirstElement();
    }

    protected void flushLayout() {
        // The grid is queued on layer 106 on every refresh while interactive.
        RenderLayers.addDrawable(grid, 106);
    }

    public final ArrayList<GameEntity> getActions() {
        return actions;
    }

    public final MovingPiece getCurrentEntity() {
        return (MovingPiece) super.getFocusedElement();
    }

    public int getDelay() {
        return 3000;
    }

    protected void onPrepare() {
    }

    public void onFinish() {
    }

    @Override
    protected final void registerExtras() {
        CityManager cm = CityManager.getInstance();
        int TOTAL_ELEMENTS = getElements().size();
        for (int a = 0; a < TOTAL_ELEMENTS; a++) {
            GameEntity elem = getElements().get(a);
            // Elements without an overlay are skipped.
            if (elem.overlay != null) {
                cm.currentCity.addActiveWidget(elem.overlay);
            }
        }
    }

    @Override
    public final void linkElements() {
        super.linkElements();
        if (slotIndex >= 0) {
            int a = 0;
            for (int sz = actions.size(); a < sz; a++) {
                actions.get(a).lastIndex = slotIndex;
            }
        }
    }

    @Override
    public final void onSetup() {
        CityManager cityMGR = CityManager.getInstance();
        int TOTAL_ELEMENTS = getElements().size();
        for (int a = 0; a < TOTAL_ELEMENTS; a++) {
            GameEntity elem = getElements().get(a);
            // Each element gets a new hit-test overlay. switchPhase and reset remove it again.
            elem.setOverlay(new QuadHitTester(elem.getCurrentState(), elem.mainLayer.node, 0, 40));
            cityMGR.currentCity.addActiveWidget(elem.overlay);
        }
    }

    @Override
    public final void removeElement(GameEntity element) {
        super.removeElement(element);
        // After a removal, focus passes to another element that still has an overlay.
        selectNext(element);
    }

    @Override
    public final void onValueChanged(int type, int data) {
        if (finished) {
            // The result is ignored. Lookups arrive only while the stage is finished.
            handleEvent(GameWorld.findTileAt(type, data));
        }
    }

    @Override
    public void removeExtraElement(GameEntity element) {
        super.removeExtraElement(element);
        // Marker cleanup applies only to SelectionMarkers.
        if (element instanceof SelectionMarker) {
            SelectionMarker unit = (SelectionMarker) element;
            unit.hideMarker();
            unit.slotChooser = null;
            unit.slotListener = null;
        }
    }

    // focuses the last element, other than the excluded one, that still has an overlay
    public final void selectNext(GameEntity excluded) {
        GameEntity curr = null;
        for (int a = 0; a < getElements().size(); a++) {
            GameEntity elem = getElements().get(a);
            if (elem != excluded && elem.overlay != null) {
                curr = elem;
            }
        }
        // If no such element remains, focus is cleared to null.
        setFocusedElement(curr);
    }

    protected final void setPriority(GameEntity entity) {
        entity.lastIndex = slotIndex;
    }
}
