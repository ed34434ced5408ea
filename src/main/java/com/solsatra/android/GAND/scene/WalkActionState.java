/*
 * Shows a collectable icon over a Gauge while it accumulates value. Entering adds the icon at a
 * bone offset, each update ticks the unit's style and resyncs it, and exiting polls the overlay.
 * When an unpaused, unheld unit is tapped, the whole part of its value is spawned as collectables
 * on a tile near the unit, and quest, achievement and stats events are sent with that amount. The
 * fraction is kept, and the unit switches to IdleActionState.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.Gauge;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.gllib.math.Vector3;

public final class WalkActionState extends BaseActionState {
    /**
     * The same entity as owner, kept typed as Gauge; it stays null with the no-argument
     * constructor until setOwner is called.
     */
    private Gauge unit;

    public WalkActionState() {
    }

    public WalkActionState(Gauge entity) {
        super(entity);
        unit = entity;
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void update(int dt) {
        unit.tickStyle(dt);
        unit.syncFromSnapshot();
    }

    @Override
    public final void onMessage(GroupNode msg) {
    }

    @Override
    public final void draw() {
        unit.applyRenderState();
        unit.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return unit.isPressed();
    }

    @Override
    public final boolean isReleased() {
        return unit.isReleased();
    }

    @Override
    public final boolean isHeld() {
        // Stays false only for a paused unit; an unpaused unit reports true whether or not a tap
        // was acted on.
        boolean handled = false;
        if (!unit.isPaused()) {
            if (!unit.isHeld() && InputManager.isTapped()) {
                // Truncates toward zero, so 3.7 gives 3 and 0.9 gives 0, which skips collection
                // but still switches to idle.
                int collectableValue = (int) unit.currentValue.getValue();
                // Offsets from the unit's tile by half of computeMask(1) plus one in x and half of
                // computeMask(2) minus one in y; tile 10, 20 with masks 4 and 2 gives 13, 20.
                BoardTile tile = CityManager.getInstance().currentCity.tileMap
                        .getTile(unit.getTileX() + unit.computeMask(1) / 2 + 1, unit.getTileY() + unit.computeMask(2) / 2 - 1);

                if (collectableValue > 0) {
                    // Collect the whole units and keep only the fractional remainder
                    float value = unit.currentValue.getValue();
                    // With 3.7 the remainder is about 0.7; it is written to both the saved value
                    // and the current value before the display refresh, and the start time
                    // restarts.
                    float remainder = value - (int) value;
                    unit.savedValue.setValue(remainder);
                    unit.setValue(remainder);
                    unit.updateDisplay();
                    unit.startTime = TimerManager.getCurrentTime();
                    
                    CityManager.getInstance();
                    // The same whole amount feeds the spawn, the achievement count and the quest
                    // and stats events, so all of them receive 3 in the example.
                    Collectable.spawnOnTile(3, collectableValue, tile);
                    QuestManager.getInstance().dispatchEvent(115, unit.entityId, 0, 0, 0);
                    AchievementTracker.getInstance().setCount(8, collectableValue);
                    QuestManager.getInstance().dispatchEvent(143, collectableValue, 0, 0, 0);
                    StatsReporter.trackEventBasic(0, 231686, 0, 0, 0, 0, 0, collectableValue, 0);
                }

                // Every handled tap ends walking, whether or not anything was collected.
                unit.changeState(new IdleActionState(unit));
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public final void onEnter() {
        // Built from drop table values for type 3, the same type id later passed to spawnOnTile.
        Sprite collectableIcon = new Sprite(DropTable.getSlotCount(3), DropTable.getBaseAmount(3));
        Vector3 position = unit.mainLayer.node.getBoneOffset(unit.getRenderMode());
        // The bone offset components are truncated to ints before the translate.
        collectableIcon.translate((int) position.values[0], (int) position.values[1], (int) position.values[2]);

        if (GameConfig.fontBold) {
            // The static flag is switched on only around setBaseScale and reset immediately
            // afterwards.
            Sprite.forceScale = true;
            collectableIcon.setBaseScale(1.0F);
            Sprite.forceScale = false;
        }

        unit.overlayStyle.addItem(collectableIcon, true, false);
    }

    @Override
    public final void onExit() {
        // Polls the overlay that onEnter added the icon to.
        unit.overlayStyle.pollItem();
    }

    @Override
    public final void setOwner(GameEntity entity) {
        // Updates owner first, then the typed field, so both refer to the same Gauge.
        super.setOwner(entity);
        unit = (Gauge) entity;
    }
}
