/*
 * Runs a collect stage on the home-city board. Halted pieces are placed on random movable gem
 * tiles, CollectSkill actions are spread over matchable tiles of those pieces' categories, and
 * each skill's remaining count is drawn as a marker on its tile. tileStates links a board tile to
 * that count: spawnRandomAction starts it at 3, removeAction updates or drops it, and drawTiles
 * rebuilds both sprite batches from it after each change. initLayout must run first, since it
 * builds the two renderers and sets homeCity. When no actions remain, the stage enters the won
 * phase and resets, which also mutates channel 52, the sound started in onBeforeStart.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.CollectSkill;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TileRenderStage extends BatchStage {
    /**
     * Static scratch list for fillCandidates, so each category's visible tiles are added only once
     * per call.
     */
    private static ArrayList<Category> seenTypes = new ArrayList<>();
    private SpriteInstance outlineRenderer;
    private SpriteInstance fillRenderer;
    private GameWorld homeCity;
    /**
     * Nonzero pending count for each marked tile, which drawTiles reads to pick frames.
     */
    private Map<BoardTile, Integer> tileStates = new HashMap<>();

    public TileRenderStage(int id) {
        super(id);
    }

    private void drawTiles() {
        // Both batches are released first, so when no tile states remain nothing is drawn again
        // after the release.
        this.releaseRenderers();
        if (this.tileStates != null && this.tileStates.size() > 0) {
            this.reserved.clear();
            // Snapshotting the keys into reserved gives both passes the same tile order.
            this.reserved.addAll(this.tileStates.keySet());
            int count = this.reserved.size();
            this.outlineRenderer.acquire();

            int frame;
            for(int i = 0; i < count; ++i) {
                BoardTile tile = this.reserved.get(i);
                // The neighbour in direction 2 picks the frame set: count 2 draws 313 when that
                // neighbour is disabled and 347 when it is enabled.
                BoardTile neighbour = CityManager.getInstance().homeCity.tileMap.getDirectionalTile(tile, 2);
                switch(this.tileStates.get(tile)) {
                    case 1:
                        if (!neighbour.isEnabled()) {
                            frame = 312;
                        } else {
                            frame = 346;
                        }
                        break;
                    case 2:
                        if (!neighbour.isEnabled()) {
                            frame = 313;
                        } else {
                            frame = 347;
                        }
                        break;
                    case 3:
                        if (!neighbour.isEnabled()) {
                            frame = 314;
                        } else {
                            frame = 348;
                        }
                        break;
                    // Counts other than 1 to 3 use the same frames as 3.
                    default:
                        if (!neighbour.isEnabled()) {
                            frame = 314;
                        } else {
                            frame = 348;
                        }
                }

                // The depth offset follows the tile and goes back to 0 after each draw, so the
                // next draw starts from no offset.
                BatchRenderer.setDepthOffset(tile.coords[5]);
                this.outlineRenderer.sprites.drawFrameScaled(frame, tile.coords[2], tile.coords[3], 1.0F, 2.0F, 0.0F);
                BatchRenderer.setDepthOffset(0.0F);
            }

            // The outline batch is flushed before the fill batch is acquired, so the two are built
            // one after the other.
            this.outlineRenderer.flush();
            this.fillRenderer.acquire();

            for(int i = 0; i < count; ++i) {
                BoardTile tile = this.reserved.get(i);
                // Fill frames: count 1 gives 6, 2 gives 15, and 3 or any other value gives 0.
                switch(this.tileStates.get(tile)) {
                    case 1:
                        frame = 6;
                        break;
                    case 2:
                        frame = 15;
                        break;
                    case 3:
                        frame = 0;
                        break;
                    default:
                        frame = 0;
                }

                BatchRenderer.setDepthOffset(tile.coords[5]);
                this.fillRenderer.sprites.drawFrameScaled(frame, tile.coords[2], tile.coords[3], 1.0F, 2.0F, 0.0F);
                BatchRenderer.setDepthOffset(0.0F);
            }

            this.fillRenderer.flush();
        }

    }

    private void releaseRenderers() {
        if (this.outlineRenderer != null) {
            this.outlineRenderer.release();
        }

        if (this.fillRenderer != null) {
            this.fillRenderer.release();
        }

    }

    @Override
    public final void reset(GameWorld world) {
        // Mutes channel 52, the same id played in onBeforeStart, before the base reset.
        SoundManager.muteChannel(52);
        super.reset(world);
    }

    @Override
    public final void removeAction(GameWorld world, BaseSkill skill) {
        // The cast requires the skill to be a CollectSkill, like those spawnRandomAction returns.
        CollectSkill collect = (CollectSkill)skill;
        // The marker key is the open tile for the skill's first target, the same lookup
        // spawnRandomAction uses when it adds the marker.
        BoardTile tile = this.homeCity.tileMap.findOpenTile(skill.getTargets()[0]);
        // At 0 the skill leaves the pending list, its marker is dropped and it is activated;
        // otherwise the marker takes the new count.
        if (collect.pendingCount == 0) {
            this.pendingActions.remove(skill);
            this.tileStates.remove(tile);
            skill.activate(world);
        } else {
            this.tileStates.put(tile, collect.pendingCount);
        }

        this.releaseRenderers();
        this.drawTiles();
        this.showHint();
        SoundManager.playSound(100, GLLib.getScreenWidth() >> 1);
        // The stage is won only once getActions is empty after this removal.
        if (this.getActions().isEmpty()) {
            this.enterPhase(EVENT_WON, true);
            this.reset(world);
        }

    }

    @Override
    protected final void initLayout() {
        super.initLayout();
        // Renderers are built once and kept across layouts; only the state map and candidates are
        // cleared each time.
        if (this.outlineRenderer == null) {
            this.outlineRenderer = new SpriteInstance(SpriteLoader.getSprite(8), -1);
        }

        if (this.fillRenderer == null) {
            this.fillRenderer = new SpriteInstance(SpriteLoader.getSprite(2), -1);
            this.fillRenderer.fading = true;
            this.fillRenderer.spriteId = 1200;
        }

        this.tileStates.clear();
        this.candidates.clear();
        // applyStepElements, fillCandidates and removeAction all read homeCity, so this must run
        // before they do.
        this.homeCity = CityManager.getInstance().homeCity;
    }

    @Override
    public final void draw() {
        super.draw();
        // Fill is added before outline on the same layer 106.
        RenderLayers.addDrawable(this.fillRenderer, 106);
        RenderLayers.addDrawable(this.outlineRenderer, 106);
    }

    @Override
    protected final void applyStepElements() {
        BoardController renderer = this.homeCity.tileMap.renderer;
        this.reserved.clear();
        // Spawn tiles are movable gems that are neither typeB nor typeC gems.
        this.reserved.addAll(renderer.movableGems);
        this.reserved.removeAll(renderer.typeBGems);
        this.reserved.removeAll(renderer.typeCGems);

        // Each pick is removed from reserved, so pieces land on distinct tiles; maxCount 2 drawn
        // from 6 tiles leaves 4.
        for(int i = 0; i < this.maxCount; ++i) {
            BoardTile tile = this.reserved.get(MathUtil.randomIntInRange(0, this.reserved.size()));
            MovingPiece piece = SpawnManager.getInstance().spawnAt(this.homeCity, this.primaryType, tile);
            piece.setHalted(true);
            this.addElement(piece);
            this.reserved.remove(tile);
        }

        this.sourceId = this.primaryType;
    }

    @Override
    protected final int getBatchSize() {
        return 5;
    }

    @Override
    public final void onBeforeStart() {
        SoundManager.playSound(52, GLLib.getScreenWidth() >> 1);
    }

    @Override
    protected final void fillCandidates() {
        TileMap tileMap = this.homeCity.tileMap;
        BoardController renderer = this.homeCity.tileMap.renderer;
        this.pendingActions.clear();
        this.tileCandidates.clear();
        seenTypes.clear();

        for(int i = 0; i < this.getElements().size(); ++i) {
            // Each distinct category among the pieces contributes its visible tiles once, tracked
            // through seenTypes.
            Category category = ((MovingPiece)this.getElements().get(i)).currentPiece.level;
            if (!seenTypes.contains(category)) {
                seenTypes.add(category);
                this.tileCandidates.addAll(category.getVisibleTiles());
            }
        }

        this.tileCandidates.removeAll(renderer.typeBGems);
        this.tileCandidates.removeAll(renderer.typeCGems);

        // The tile under each piece, and any enabled tile on its four sides, is excluded from the
        // candidates.
        for(int i = 0; i < this.getElements().size(); ++i) {
            BoardTile tile = tileMap.findOpenTile(((MovingPiece)this.getElements().get(i)).currentPiece);
            this.tileCandidates.remove(tile);
            int side = 0;

            // enabled neighbours on the four sides are no candidates either
            while(true) {
                int[] sideIndices = GameConfig.sideIndices;
                if (side >= 4) {
                    break;
                }

                BoardTile neighbour = tileMap.getTileAround(tile, side);
                if (neighbour.isEnabled()) {
                    this.tileCandidates.remove(neighbour);
                }

                ++side;
            }
        }

        // The loop runs backwards so removals don't shift entries that are still to be checked.
        for(int i = this.tileCandidates.size() - 1; i >= 0; --i) {
            BoardTile tile = this.tileCandidates.get(i);
            if (!tile.isMatchable()) {
                this.tileCandidates.remove(tile);
            }
        }

        // Exactly limit actions are spawned from the remaining candidates, then the list is
        // emptied and the markers are drawn.
        for(int i = 0; i < this.limit; ++i) {
            this.spawnRandomAction();
        }

        this.tileCandidates.clear();
        this.showHint();
        this.releaseRenderers();
        this.drawTiles();
    }

    @Override
    protected final BaseSkill spawnRandomAction() {
        // The base class supplies the skill and the cast requires a CollectSkill; each new skill
        // starts at a count of 3 and marks its tile with it.
        CollectSkill collect = (CollectSkill)super.spawnRandomAction();
        collect.pendingCount = 3;
        BoardTile tile = this.homeCity.tileMap.findOpenTile(collect.getTargets()[0]);
        this.tileStates.put(tile, collect.pendingCount);
        this.setPriority(collect);
        return collect;
    }

    @Override
    public final void showHint() {
        // Reports finished actions: limit 4 with 1 action left shows 3 of 4.
        this.onValueChanged(this.limit - this.getActions().size(), this.limit);
        super.showHint();
    }
}
