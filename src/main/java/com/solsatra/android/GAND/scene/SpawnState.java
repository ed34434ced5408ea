/*
 * Runs a unit's active state, tying a set of particle emitters to anchors on the unit's model.
 * Emitters are made while the unit is not suspended and removed while it is, and the interactive
 * flag follows the same rule. Each emitter is added both to the actors list and to the unit's
 * particle controller, and removeActors takes it out of both. Holding the unit opens or closes the
 * production screen. The state reports a fixed priority of 4.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ProductionScreen;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;
import java.util.ArrayList;

public final class SpawnState extends BaseActionState {
    private ArrayList<ParticleEmitter> actors;
    private Unit game;
    /**
     * Set once at least one emitter exists. It stops update from spawning on every tick;
     * removeActors clears it.
     */
    private boolean spawned;

    public SpawnState() {
        this.spawned = false;
        this.actors = new ArrayList<>();
    }

    public SpawnState(Unit game2) {
        super(game2);
        this.spawned = false;
        this.actors = new ArrayList<>();
        this.game = game2;
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        this.game = (Unit) owner;
    }

    @Override
    public final void onMessage(GroupNode message) {
    }

    // Creates one emitter per index in the range given by properties 90 and 91 (-1 means none).
    private void spawnActors() {
        // The range is inclusive. With 90 = 2 and 91 = 4, three emitters are made, using ids
        // OdsTables.getIntValue(46, 0, i) for i = 2, 3, 4, at anchors base, base+1 and base+2. If 91
        // < 90, nothing is made.
        int startSpawn = this.game.computeMask(90);
        int spawnWaves = this.game.computeMask(91);
        if (startSpawn != -1 && spawnWaves != -1) {
            int i = startSpawn;
            while (i <= spawnWaves) {
                int normalSpawnId = OdsTables.getIntValue(46, 0, i);
                // The base anchor is read from table 0, column 92, for this unit's entityId.
                int indexTarget = OdsTables.getIntValue(0, 92, this.game.entityId) + i - startSpawn;
                Vector3 pos = this.game.mainLayer.node.getBoneOffset(indexTarget);
                ParticleEmitter actor = ActorManager.createActor(normalSpawnId, new ActorCallback(normalSpawnId), pos);
                actor.observer = new ActorListener(normalSpawnId);
                this.spawned = true;
                this.game.particleController.addActor(actor);
                this.actors.add(actor);
                i++;
            }
        }
    }

    private void removeActors() {
        int actorsSize = this.actors.size();
        this.spawned = false;
        // Removing from the end keeps the remaining indices valid, and each removed emitter also
        // leaves the controller.
        for (int i = actorsSize - 1; i >= 0; i--) {
            this.game.particleController.removeActor(this.actors.remove(i));
        }
    }

    @Override
    public final void update(int delta) {
        // Checked on each tick, so suspending or resuming the unit removes or restores its
        // emitters within one update.
        if (this.game.isSuspended()) {
            if (this.spawned) {
                removeActors();
            }
            this.game.setInteractive(false);
        } else {
            if (!this.spawned) {
                spawnActors();
            }
            this.game.setInteractive(true);
        }
        this.game.tickStyle(delta);
    }

    @Override
    public final void onUpdate() {
        // Unlike update, this does not check spawned, so each call adds another set of emitters to
        // the list.
        spawnActors();
        this.game.setInteractive(true);
    }

    @Override
    public final void draw() {
        this.game.applyRenderState();
        this.game.overlayStyle.renderItems();
        this.game.drawOverlay();
    }

    @Override
    public final boolean isPressed() {
        return this.game.isPressed();
    }

    @Override
    public final boolean isReleased() {
        // Only BattleScene units forward the query; any other unit always counts as released.
        if (this.game instanceof BattleScene) {
            return ((BattleScene) this.game).isReleased();
        }
        return true;
    }

    @Override
    public final boolean isHeld() {
        // A paused unit ignores the hold and leaves the screen as it is.
        if (this.game.isPaused()) {
            return false;
        }
        // This acts as a toggle: an open screen is closed; otherwise it opens for this unit,
        // unless the unit is held or tutorial mode is on. In both cases the hold counts as
        // handled.
        if (ProductionScreen.getInstance().isActive()) {
            ProductionScreen.getInstance().close();
        } else if (!this.game.isHeld() && !QuestManager.getTutorialMode()) {
            ProductionScreen.getInstance().openItem(this.game);
        }
        return true;
    }

    @Override
    public final void onEnter() {
        spawnActors();
        this.game.setInteractive(true);
    }

    @Override
    public final void onExit() {
        // Removes every emitter in the list, including any from repeated spawn calls.
        removeActors();
        this.game.setInteractive(false);
    }

    @Override
    public final int getPriority() {
        return 4;
    }
}
