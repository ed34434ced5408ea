/*
 * Runs a stage in which each extra unit owns a list of board tiles and a PathHint, and placing a
 * piece on one of a unit's tiles completes that unit. setupRound builds both maps,
 * refreshSelection feeds a unit's tiles to its hint, and flushLayout queues every hint for
 * drawing. tryPlace asks the current HandlerBehavior whether the target is occupied, then calls
 * completeMatch, which drops the unit from the extras and from both maps and ends the stage when
 * no extras remain. resolveSlot instead records units in matchedUnits and ends the stage once
 * targetCount distinct units are reached. startPlay gives each extra a model renderer.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GameClock;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.PathHint;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.HandlerBehavior;
import com.solsatra.android.GAND.behavior.TimedHitStage;
import com.solsatra.gllib.camera.Material;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchScreen extends MatchController {

    /**
     * resolveSlot ends the stage when matchedUnits reaches this size. showHint reports it minus
     * the extras still left.
     */
    protected int targetCount;
    /**
     * Holds units already resolved. resolveSlot returns null on a repeat, so each unit appears
     * here at most once. initLayout clears it.
     */
    protected ArrayList<Unit> matchedUnits = new ArrayList<>();
    /**
     * Each entry is a mutable copy of the unit's getTiles array, built in setupRound.
     */
    protected Map<Unit, List<BoardTile>> itemsByUnit = new HashMap<>();
    /**
     * Has the same keys as itemsByUnit. completeMatch removes both entries together.
     */
    protected Map<Unit, PathHint> pathByUnit = new HashMap<>();
    /**
     * These buffers are static and shared by every instance. resolveSlot, findSlotFor and tryPlace
     * each clear keyBuffer, so none of them may run inside another's loop.
     */
    protected static final ArrayList<PathHint> pathBuffer = new ArrayList<>();
    protected static final ArrayList<Unit> keyBuffer = new ArrayList<>();

    public MatchScreen(int i) {
        super(i);
    }

    @Override
    public final void switchPhase(int event) {
        super.switchPhase(event);
        // After the base phase switch, every element is un-halted. The cast requires all elements
        // to be MovingPiece.
        for (int i = 0; i < getElements().size(); i++) {
            ((MovingPiece) getElements().get(i)).setHalted(false);
        }
    }

    @Override
    public final Unit resolveSlot(MovingPiece block, BoardTile tile) {
        // HashMap key order is not fixed, so when a tile belongs to several units, which of them
        // matches first is unspecified.
        keyBuffer.clear();
        keyBuffer.addAll(itemsByUnit.keySet());
        for (int i = 0; i < keyBuffer.size(); i++) {
            Unit unit = keyBuffer.get(i);
            boolean contains = itemsByUnit.get(unit).contains(tile);
            // This check sits inside the loop but does not depend on the unit. When it holds, null
            // comes back on the first key, before any tile is tested.
            if (currentState instanceof HandlerBehavior && ((HandlerBehavior) currentState).isAvailable(block)) {
                return null;
            }
            if (contains) {
                if (matchedUnits.contains(unit)) {
                    return null;
                }
                matchedUnits.add(unit);
                // With a targetCount of 3, the third distinct unit clears finished, lifts the
                // accident suspension if finished was set, and ends the stage.
                if (matchedUnits.size() == targetCount) {
                    if (finished) {
                        AccidentManager.getInstance().setSuspended(false);
                    }
                    finished = false;
                    markEnded();
                }
                return unit;
            }
        }
        return null;
    }

    @Override
    public void onTurnEnd(MovingPiece block, Unit gameUnit) {
        gameUnit.release();
    }

    @Override
    public void reset(GameWorld city) {
        // Each extra is released before the base reset runs.
        for (int count = getExtraElements().size(), i = 0; i < count; i++) {
            ((Unit) getExtraElements().get(i)).release();
        }
        super.reset(city);
    }

    @Override
    public final Unit findSlotFor(BoardTile tile) {
        keyBuffer.clear();
        keyBuffer.addAll(itemsByUnit.keySet());
        for (int i = 0; i < keyBuffer.size(); i++) {
            Unit key = keyBuffer.get(i);
            // Returns the first unit whose tile list holds the tile, with no other side effect.
            if (itemsByUnit.get(key).contains(tile)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Order: the unit leaves the extras before showHint computes the hint, and its map entries are
     * dropped only after that. When no extras remain, the match ends and a warning is shown.
     */
    protected void completeMatch(MovingPiece block, Unit gameUnit) {
        gameUnit.release();
        removeExtraElement(gameUnit);
        onPrepare();
        showHint();
        // The marker is refreshed only when the stage has not started and no extras remain. The
        // cast requires the block to be a SelectionMarker.
        if (!isStarted() && getExtraElements().isEmpty()) {
            ((SelectionMarker) block).refreshMarker(getElementMarkerSprite(), 33, 1, 1);
        }
        if (super.timeoutOnMatch) {
            // The deadline is 3000 after the current clock, so at time 10000 it becomes 13000.
            gameUnit.timeoutDuration = 3000;
            gameUnit.timeoutDeadline = GameClock.getCurrentTime() + 3000L;
        }
        if (super.resetPathOnMatch) {
            // The hint is reset before the entries are removed, because get would return null
            // afterwards.
            pathByUnit.get(gameUnit).reset();
        }
        pathByUnit.remove(gameUnit);
        itemsByUnit.remove(gameUnit);
        if (super.extraElements.isEmpty()) {
            finished = false;
            markEnded();
            setWaiting(true);
            GameHudScene.getInstance().showWarning();
        }
    }

    @Override
    public boolean tryPlace(MovingPiece block, BoardTile tile) {
        HandlerBehavior stage;
        // Without a HandlerBehavior state, nothing is placed and the key buffer is left untouched.
        if (this.currentState instanceof HandlerBehavior) {
            stage = ((HandlerBehavior) this.currentState);
        } else {
            return false;
        }
        keyBuffer.clear();
        keyBuffer.addAll(itemsByUnit.keySet());
        for (int i = 0; i < keyBuffer.size(); i++) {
            Unit unit = keyBuffer.get(i);
            if (itemsByUnit.get(unit).contains(tile)) {
                // An occupied target yields false and changes nothing.
                boolean isOccupied = stage.isOccupied(block, unit);
                if (!isOccupied) {
                    // A piece that still has an overlay and is not available has the overlay
                    // removed from the city, its handler locked onto the unit, and the piece
                    // itself removed before the match completes.
                    if (block.overlay != null && !stage.isAvailable(block)) {
                        CityManager.getInstance().currentCity.removeWidgetEverywhere(block.overlay);
                        block.setOverlay((QuadHitTester) null);
                        stage.handlers.get(block).lockTarget(unit);
                        removeElement(block);
                    }
                    completeMatch(block, unit);
                }
                return !isOccupied;
            }
        }
        return false;
    }


    @Override
    protected void initLayout() {
        super.initLayout();
        // Matched units and extras are cleared after the base layout.
        matchedUnits.clear();
        extraElements.clear();
    }

    @Override
    protected final void refreshSelection(Unit unit) {
        // A unit with no tiles left has its hint reset instead of being given an empty list.
        if (itemsByUnit.get(unit).isEmpty()) {
            pathByUnit.get(unit).reset();
        } else {
            pathByUnit.get(unit).setItems(itemsByUnit.get(unit), -1, false);
        }
    }

    @Override
    public BaseBehavior createDefaultState() {
        return new TimedHitStage(this);
    }

    @Override
    public boolean startPlay() {
        if (!super.startPlay()) {
            return false;
        }
        int count = getExtraElements().size();
        for (int i = 0; i < count; i++) {
            final Unit unit = (Unit) getExtraElements().get(i);
            // Each extra gets a fixed model, shifted 64 left on X and positioned from its masks 1
            // and 2, with a fixed material on its first bone.
            unit.renderEnabled = true;
            unit.nodeRenderer = new NodeRenderer();
            unit.nodeRenderer.setNode(ModelCache.getModel(243));
            unit.nodeRenderer.translate(unit.getX() - 64.0f, unit.getY(), unit.getZ());
            unit.nodeRenderer.node.setPosition(unit.computeMask(1), unit.computeMask(2), 20.0f);
            Material material = MaterialTable.getMaterial(155);
            unit.nodeRenderer.node.bones[0].material = material;
        }
        return true;
    }

    @Override
    protected void setupRound() {
        // Both maps are rebuilt before refreshSelection, which reads both entries for the unit.
        itemsByUnit.clear();
        pathByUnit.clear();
        for (int i = 0; i < getExtraElements().size(); i++) {
            Unit key = (Unit) getExtraElements().get(i);
            itemsByUnit.put(key, new ArrayList<BoardTile>(Arrays.asList(key.getTiles())));
            pathByUnit.put(key, new PathHint());
            refreshSelection(key);
        }
    }

    @Override
    protected final void flushLayout() {
        pathBuffer.clear();
        // Hints are copied into the static buffer, and each is queued on render layer 106.
        pathBuffer.addAll(pathByUnit.values());
        for (int i = 0; i < pathBuffer.size(); i++) {
            RenderLayers.addDrawable(pathBuffer.get(i), 106);
        }
    }

    @Override
    public final void showHint() {
        // With a targetCount of 4 and 1 extra left, the hint reads 3 of 4.
        setHintCount(targetCount - extraElements.size(), targetCount);
        super.showHint();
    }
}
