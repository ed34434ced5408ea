/*
 * Runs a match round around a single board segment. prepareElements places the segment on a fixed
 * tile, and startPlay, once the base class agrees, adds it to the current city and spreads skills
 * over free active gem tiles. Each skill removed through removeAction counts toward a target taken
 * from the scale X value in initLayout. Reaching the target enters the won phase and resets, which
 * unregisters the segment's chain and refills spawns. Progress is pushed through showHint as
 * matchCount of matchTarget.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.Segment;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class MatchStage extends MatchController {
    /**
     * Set in prepareElements and cleared to null by reset.
     */
    private Segment board;
    /**
     * Removed skills so far and the count that wins; both are set in initLayout, the target as the
     * truncated scale X value.
     */
    private int matchCount;
    private int matchTarget;

    public MatchStage(int id) {
        super(id);
        this.introAnimation = 69;
    }

    @Override
    public final void reset(GameWorld world) {
        // The chain is unregistered while the reference is still held, before it is dropped.
        this.board.unregisterChain();
        this.board = null;
        SpawnManager.getInstance().refill(world, true);
        super.reset(world);
    }

    @Override
    public final void removeAction(GameWorld world, BaseSkill skill) {
        this.pendingActions.remove(skill);
        ++this.matchCount;
        // Equality ends the round: with a target of 3, the first two removals play a sound and may
        // queue a split, and the third enters the won phase and resets.
        if (this.matchCount == this.matchTarget) {
            this.enterPhase(EVENT_WON, true);
            this.reset(world);
        } else {
            SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
            // A split is queued only while the board chain is shorter than 20; pendingSplits is a
            // static counter, so it is shared across all segments.
            if (this.board.chainLength() < 20) {
                ++Segment.pendingSplits;
            }

            this.showHint();
        }

    }

    @Override
    protected final void initLayout() {
        super.initLayout();
        this.matchCount = 0;
        this.matchTarget = (int)this.getScaleX();
    }

    @Override
    public final boolean hasElements() {
        return !this.getElements().isEmpty();
    }

    @Override
    public final boolean startPlay() {
        boolean started;
        if (!super.startPlay()) {
            started = false;
        } else {
            GameWorld world = CityManager.getInstance().currentCity;
            SpawnManager.getInstance().clearQueue(world);
            // The board joins the world before skills are created and views are bound, so those
            // later steps work with a board that is already in the city.
            world.addEntity(this.board);
            this.fillCandidates();
            this.bindView(this.board, this.elementViews);
            this.linkElements();
            this.registerExtras();
            // Phase 1 is set only when the base start succeeded; on failure nothing here touches
            // the world.
            this.phase = 1;
            started = true;
        }

        return started;
    }

    @Override
    protected final void prepareElements() {
        this.board = Segment.create(CityManager.getInstance().currentCity.tileMap.getTile(77, 238), 2);
        this.board.setHost(this);
        this.addElement(this.board);
    }

    @Override
    public final void onBeforeStart() {
        SoundManager.playSound(96, GLLib.getScreenWidth() >> 1);
    }

    @Override
    protected final void fillCandidates() {
        GameWorld world = CityManager.getInstance().currentCity;
        TileMap tileMap = world.tileMap;
        ArrayList<BoardTile> gems = world.tileMap.renderer.activeGems;
        int count = gems.size();
        // Starting at 4 makes the first free tile qualify; with free tiles a to f, a (count 5) and
        // e (count 4) get skills.
        int sinceLast = 4;

        // every fourth free tile, starting with the first, gets a skill
        for(int i = 0; i < count; ++i) {
            BoardTile tile = gems.get(i);
            // Tiles with flag 2 set, or that are blocked or captured, do not advance the counter.
            boolean free = !tile.hasFlag(2) && !tile.isBlockedOrCaptured();
            if (free) {
                ++sinceLast;
                if (sinceLast >= 4) {
                    BoardTile[] group = tileMap.getTileGroup(tile);
                    // The skill gets its own copy of the group array, so later writes to the array
                    // returned by getTileGroup don't reach it.
                    BoardTile[] groupCopy = new BoardTile[group.length];
                    System.arraycopy(group, 0, groupCopy, 0, group.length);
                    BaseSkill skill = new BaseSkill(world, groupCopy, 9);
                    skill.setHost(this);
                    this.pendingActions.add(skill);
                    this.bindView(skill, this.stateByEntity);
                    sinceLast = 0;
                }
            }
        }

        this.showHint();
    }

    @Override
    public final void showHint() {
        // Reports matchCount out of matchTarget before the base hint runs.
        this.onValueChanged(this.matchCount, this.matchTarget);
        super.showHint();
    }
}
