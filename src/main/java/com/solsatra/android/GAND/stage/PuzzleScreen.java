/*
 * Runs a grid-piece stage on the home city. prepareElements fills a queue with cellCount
 * GridPieces, and pickCandidate places one at a time on a random free tile of a random extra unit.
 * update halts the MovingPiece occupants of each placed piece's tile group, giving each a particle
 * actor and a timer. addElement and removeElement keep the home city's entities and widgets in
 * step with the element list. pause and resume switch each piece's active flag and tweens
 * together. CounterSpawnStage is the default state and TimedPickStage the next one, while reset
 * drops to IdleStage, activates skills, resumes the extras and refills spawns once.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.screen.RadarHud;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.GridPiece;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.CounterSpawnStage;
import com.solsatra.android.GAND.behavior.IdleStage;
import com.solsatra.android.GAND.behavior.TimedPickStage;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PuzzleScreen extends GameStage {

    /**
     * Set from the Y scale in prepareElements. It is the number of queued pieces and the hint
     * total.
     */
    public int cellCount;
    /**
     * A single list created in the static initializer and reused by pickCandidate.
     */
    private static ArrayList<BoardTile> tileCandidates;

    public PuzzleScreen(int i) {
        super(i);
        super.introAnimation = 84;
    }

    @Override
    public final void update(int diff) {
        super.update(diff);
        TileMap tileMap = CityManager.getInstance().homeCity.tileMap;
        // For every placed piece, occupants of its tile group that are not flagged halted are
        // paused and given a particle actor.
        for (int i = 0; i < getElements().size(); i++) {
            BoardTile[] ts = tileMap.getTileGroup(tileMap.findOpenTile(((GridPiece) getElements().get(i)).currentTile()));
            for (int j = 0; j < ts.length; j++) {
                MovingPiece occupant = ts[j].occupant;
                // The halted flag makes each occupant get its actor and timer only once until it
                // is un-halted.
                if (occupant != null && !occupant.halted) {
                    occupant.setHalted(true);
                    // An occupant still using the shared ActorManager instance gets its own
                    // manager before an actor is added.
                    if (occupant.particleController == ActorManager.instance) {
                        occupant.particleController = new ActorManager();
                    }
                    // The actor id is read from the table on each use. The emitter is created at
                    // the occupant's current position, with a callback and listener for that id.
                    int actorId = OdsTables.getIntValue(46, 0, 13);
                    Vector3 position = new Vector3(occupant.getX(), occupant.getY(), occupant.getZ());
                    ActorCallback callback = new ActorCallback(actorId);
                    ParticleEmitter actor = ActorManager.createActor(actorId, callback, position);
                    ActorListener pieceData = new ActorListener(actorId);
                    actor.observer = pieceData;
                    occupant.particleController.addActor(actor);
                    occupant.sparticle = actor;
                    occupant.tween = TimerManager.createTimer(10000, -1, false, occupant);
                }
            }
        }
    }

    @Override
    public final void reset(GameWorld city) {
        // The order is idle state, then skill activation on every element, then resuming the
        // extras, then the base reset, and finally a single spawn refill with started cleared.
        setState(new IdleStage());
        for (int i = 0; i < getElements().size(); i++) {
            ((BaseSkill) getElements().get(i)).activate(city);
        }
        for (int i = 0; i < getExtraElements().size(); i++) {
            getExtraElements().get(i).resumePending();
        }
        super.reset(city);
        SpawnManager.getInstance().started = false;
        SpawnManager.getInstance().refillOnce(city, true);
    }

    @Override
    public final void addElement(GameEntity entity) {
        super.addElement(entity);
        // The element is linked before it is added to the home city.
        linkElement(entity);
        CityManager.getInstance().homeCity.addEntity(entity);
    }

    @Override
    protected final void filterCandidates(List<Unit> buildings) {
        super.filterCandidates(buildings);
        if (!candidates.isEmpty()) {
            // Iterating backwards keeps removals from skipping entries. Only units with mask 19
            // equal to 2 survive.
            for (int i = candidates.size() - 1; i >= 0; i--) {
                Unit e = candidates.get(i);
                if (e.computeMask(19) != 2) {
                    candidates.remove(e);
                }
            }
        }
        // Home-city buildings from this lookup are appended after the filter, so they skip the
        // mask test.
        candidates.addAll(CityManager.getInstance().homeCity.findBuildings(2, 9));
    }

    @Override
    public final void pause() {
        super.pause();
        ArrayList<GameEntity> gameEntities = getElements();
        // The cast requires every element to be a GridPiece. The tweens are paused only when
        // present.
        for (int size = gameEntities.size(), i = 0; i < size; i++) {
            GridPiece gridPiece = (GridPiece) gameEntities.get(i);
            gridPiece.active = false;
            if (gridPiece.moveTween != null) {
                gridPiece.moveTween.paused = true;
            }
            if (gridPiece.turnTween != null) {
                gridPiece.turnTween.paused = true;
            }
        }
    }

    @Override
    public final void resume() {
        super.resume();
        ArrayList<GameEntity> gameEntities = getElements();
        for (int size = gameEntities.size(), i = 0; i < size; i++) {
            GridPiece gridPiece = (GridPiece) gameEntities.get(i);
            gridPiece.active = true;
            if (gridPiece.moveTween != null) {
                gridPiece.moveTween.paused = false;
            }
            if (gridPiece.turnTween != null) {
                gridPiece.turnTween.paused = false;
            }
        }
    }

    public final boolean containsItem(BoardTile tile) {
        for (int i = 0; i < getElements().size(); i++) {
            // The comparison is by identity against each piece's current tile.
            if (tile == ((GridPiece) getElements().get(i)).currentTile()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean hasElements() {
        return !getExtraElements().isEmpty();
    }

    @Override
    public final BaseBehavior createDefaultState() {
        return new CounterSpawnStage(this);
    }

    @Override
    public final BaseBehavior createNextState() {
        return new TimedPickStage(this);
    }

    @Override
    protected final void spawnElements() {
        // maxCount must be set from the X scale before the base spawn runs.
        maxCount = (int) getScaleX();
        super.spawnElements();
    }

    @Override
    protected final void rebuildViews() {
        elementViews.clear();
        for (int i = 0; i < getElements().size(); i++) {
            GameEntity entity = getElements().get(i);
            // Each element gets its own RadarHud view at the current cell size.
            RadarHud sprite = LayerManager.createSprite(entity, 1, false, true, cellWidth, cellHeight);
            elementViews.put(entity, sprite);
        }
    }

    @Override
    protected final void prepareElements() {
        spawnElements();
        // The queue is refilled only when there are extras. Otherwise cellCount and the queue keep
        // their earlier contents.
        if (!getExtraElements().isEmpty()) {
            cellCount = (int) getScaleY();
            queue.clear();
            for (int i = 0; i < cellCount; i++) {
                GridPiece gridCell = new GridPiece();
                queue.add(gridCell);
            }
        }
        setHintCount(-1, -1);
    }

    public final boolean pickCandidate() {
        // Picks an extra unit at random as the source of tiles.
        int randomIntInRange = MathUtil.randomIntInRange(0, getExtraElements().size());
        Unit first = (Unit) getExtraElements().get(randomIntInRange);
        BoardController boardController = CityManager.getInstance().homeCity.tileMap.renderer;
        // tileCandidates is a static buffer shared by all instances and refilled on every call.
        tileCandidates.clear();
        tileCandidates.addAll(Arrays.asList(first.getTiles()));
        // Tiles in the gem list are dropped, then tiles already holding a piece. For example, 6
        // tiles with 1 gem tile and 2 occupied leave 3 candidates.
        tileCandidates.removeAll(boardController.typeBGems);
        for (int i = tileCandidates.size() - 1; i >= 0; i--) {
            if (containsItem(tileCandidates.get(i))) {
                tileCandidates.remove(i);
            }
        }
        if (!tileCandidates.isEmpty()) {
            ArrayList<BoardTile> list = tileCandidates;
            GameWorld world = CityManager.getInstance().homeCity;
            BoardTile tile = list.get(MathUtil.randomIntInRange(0, list.size()));
            GridPiece gridPiece = (GridPiece) pollQueue();
            // An empty queue switches back to the default state, and the method returns false.
            if (gridPiece == null) {
                setState(createDefaultState());
            } else {
                BoardTile[] tileGroup = world.tileMap.getTileGroup(tile);
                gridPiece.setTargets(tileGroup);
                addElement(gridPiece);
                gridPiece.setActive(true);
                // The piece's overlay is added to layer 0 of the home city.
                world.addWidgetToLayer(gridPiece.overlay, 0, true);
                showHint();
                return true;
            }
        }

        return false;
    }

    @Override
    public final void showHint() {
        // With a cellCount of 4 and 1 piece placed, the hint reads 3 of 4.
        setHintCount(cellCount - getElements().size(), cellCount);
        super.showHint();
    }

    @Override
    public final void onSetup() {
        for (int i = 0; i < getElements().size(); i++) {
            GameWorld city = CityManager.getInstance().homeCity;
            GameEntity unit = getElements().get(i);
            // Every element must be a GridPiece for this cast.
            final QuadHitTester sprite = new QuadHitTester((GridPiece) unit, unit.mainLayer.node, 0, 40);
            // Each piece gets a hit tester built on its main layer node, registered as an active
            // widget.
            unit.setOverlay(sprite);
            city.addActiveWidget(sprite);
        }
    }

    @Override
    public final void removeElement(GameEntity entity) {
        super.removeElement(entity);
        final GameWorld homeCity = CityManager.getInstance().homeCity;
        homeCity.removeEntity(entity);
        ((GridPiece) entity).setActive(false);
        // The piece is deactivated and its overlay removed from every layer before the hint
        // updates.
        homeCity.removeWidgetEverywhere(entity.overlay);
        showHint();
    }

    static {
        PuzzleScreen.tileCandidates = new ArrayList<BoardTile>();
    }
}
