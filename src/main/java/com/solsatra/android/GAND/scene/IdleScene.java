/*
 * Acts as the default state for a Unit: each update runs its behaviour widgets and style tick, and
 * each draw renders its state, overlay items and overlay. The input queries check pause and
 * selection, consult the second quest's state and, on a tap, dispatch on the unit's
 * computeMask(26) value. setOwner keeps a Unit-typed reference to the owner that the other methods
 * use. The no-argument constructor leaves that reference null until setOwner is called.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;

public class IdleScene extends BaseActionState {
    /**
     * The owner as a Unit; assigned by the Unit constructor or by setOwner.
     */
    public Unit game;

    public IdleScene() {
    }

    public IdleScene(final Unit game) {
        super(game);
        this.game = game;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public void update(final int delta) {
        // Behaviour widgets update before the style tick in every frame.
        this.game.behaviour.updateAll();
        this.game.tickStyle(delta);
    }

    @Override
    public final void onMessage(final GroupNode group) {
    }

    @Override
    public void draw() {
        this.game.applyRenderState();
        this.game.overlayStyle.renderItems();
        this.game.drawOverlay();
        // The highlight is cleared after every draw, so it must be set again each frame to stay
        // visible.
        this.game.setHighlighted(false);
    }

    @Override
    public boolean isPressed() {
        this.game.isPressed();
        // The unit's own result is discarded; this state always reports pressed.
        return true;
    }

    @Override
    public boolean isReleased() {
        // True when the unit is not paused, or quest 2 has started at stage index 11 and the unit
        // is selected; a BattleScene must also pass its own isReleased.
        return (!this.game.isPaused() || (QuestManager.getInstance().getQuestById(2).started && QuestManager.getInstance().getQuestById(2).startStage.index == 11 && this.game.isSelected())) && (!(this.game instanceof BattleScene) || ((BattleScene)this.game).isReleased());
    }

    @Override
    public boolean isHeld() {
        boolean handled = false;
        // Event 104 is sent on every call, even when the call then returns false.
        QuestManager.getInstance().dispatchEvent(104, this.game.entityId, 0, 0, 0);
        // A paused unit refuses the hold unless quest 2 has started at stage index 10 and the unit
        // is selected.
        if (this.game.isPaused() && !(QuestManager.getInstance().getQuestById(2).started && QuestManager.getInstance().getQuestById(2).startStage.index == 10 && this.game.isSelected())) {
            return handled;
        }
        if (!CityManager.getInstance().currentCity.paused && InputManager.isTapped()) {
            // A hold the unit handles itself ends the call with true before the type checks below.
            if (this.game.isHeld()) {
                return true;
            }
            if (this.game.computeMask(26) == 8) {
                this.game.startDrag();
            }
            // A value of 8 meets both checks, so it starts a drag and also enables the battle
            // scene.
            if (this.game.computeMask(26) != 6 && this.game.computeMask(26) != 9 && this.game.computeMask(26) != 3) {
                ((BattleScene)this.game).setEnabled(true);
            }
        }
        // Reached whenever the pause check passes, with or without a tap.
        handled = true;
        return handled;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void setOwner(final GameEntity gameEntity) {
        // The typed field is set before the base call so it is ready for any later use.
        this.game = (Unit)gameEntity;
        super.setOwner(gameEntity);
    }
}
