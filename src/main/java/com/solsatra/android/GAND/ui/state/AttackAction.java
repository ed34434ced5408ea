/*
 * Handles a hold on a BoosterGem unit by handing over as much of its stage count as fits under a
 * cap. When the home city isn't paused and the world is interactive, isHeld builds the cap from
 * ten OdsTables thresholds and resource amount 2, then compares it with resource amount 1. A full
 * handover zeroes stage and moves the unit to UpgradeSequence for an EnergyRefill, or to
 * MultiStepSlideState otherwise. A partial handover subtracts what was delivered. No room at all
 * shows NotEnoughPopcapPopup. onEnter adds an overlay sprite and may show layer 0, and onExit
 * clears both.
 */
package com.solsatra.android.GAND.ui.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.EnergyRefill;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.NotEnoughPopcapPopup;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;

public final class AttackAction extends BaseAction {
    private BoosterGem unit;
    /**
     * Ten thresholds read from OdsTables entries 40 to 49, loaded on the first isHeld that passes
     * the pause check and kept for the life of this action.
     */
    private int[] levelTimes;
    private static final int maxPopulation = GameConfig.maxPopulation;

    public AttackAction() {
    }

    public AttackAction(BoosterGem unit) {
        super(unit);
        this.unit = unit;
    }

    /**
     * Picks one of two event ids by whether the unit is an EnergyRefill, passes the delivered
     * amount through, then calls onSessionStart.
     */
    private void trackAttackEvent(int population) {
        if (this.unit instanceof EnergyRefill) {
            StatsReporter.trackEventBasic(0, 231682, 0, 0, 0, population, 0, 0, 0);
        } else {
            StatsReporter.trackEventBasic(0, 231681, 0, 0, 0, population, 0, 0, 0);
        }
        AnalyticsTracker.onSessionStart();
    }

    @Override
    public final int getPriority() {
        return 2;
    }

    @Override
    public final void update(int dt) {
        // Ticks both the items and the style of the unit instead of BaseAction's items-only
        // update.
        this.unit.tickItems(dt);
        this.unit.tickStyle(dt);
    }

    @Override
    public final boolean isHeld() {
        // When paused or not interactive this returns false with no side effect; otherwise it
        // returns true after markDirty(13), whichever branch ran.
        if (!CityManager.getInstance().homeCity.paused && GameWorld.isInteractive()) {
            QuestManager.getInstance().dispatchEvent(129, 0, 0, 0, 0);
            LayerManager.getInstance().hideLayer(0, false);
            int realPopulation = Resources2.getResourceAmount(1);
            int clampedPopulation;
            // Null only before the first pass, so the table is read at most once per instance.
            if (this.levelTimes == null) {
                this.levelTimes = new int[10];
                for (int i = 0; i < this.levelTimes.length; i++) {
                    this.levelTimes[i] = OdsTables.getTableInt(i + 40);
                }
            }
            // Find the first threshold above the current amount; the cap ends just below the following one
            int levelIndex = 0;
            // Example: thresholds 10, 20, 30, ... and amount 15; index 0 passes since 10 <= 15,
            // index 1 stops since 20 > 15, so the cap is min(resource 2, 30 - 1 = 29); if all
            // thresholds are passed or the first one above is the last, the cap is resource 2
            // alone.
            while (true) {
                if (levelIndex >= this.levelTimes.length) {
                    clampedPopulation = Resources2.getResourceAmount(2);
                    break;
                } else if (this.levelTimes[levelIndex] <= realPopulation) {
                    levelIndex++;
                } else {
                    if (levelIndex + 1 < this.levelTimes.length) {
                        int maxFleetCapacity = Resources2.getResourceAmount(2);
                        clampedPopulation = this.levelTimes[levelIndex + 1] - 1;
                        clampedPopulation = Math.min(maxFleetCapacity, clampedPopulation);
                    } else {
                        clampedPopulation = Resources2.getResourceAmount(2);
                    }
                    break;
                }
            }
            // Example: stage 5, amount 15, cap 29 gives 20 <= 29, so all 5 are delivered.
            if (this.unit.stage + realPopulation <= clampedPopulation) {
                Collectable.spawnLanding(1, this.unit.stage, (int) this.unit.getX(), (int) this.unit.getY(), (int) this.unit.getZ());
                trackAttackEvent(this.unit.stage);
                NoticeManager noticeManager = NoticeManager.getInstance();
                TierEntry entry = new TierEntry();
                entry.span = this.unit.stage;
                noticeManager.dispatchTo(0, entry);
                // Stage is zeroed only after the landing, event and notice have all read it.
                this.unit.stage = 0;
                if (this.unit instanceof EnergyRefill) {
                    this.unit.changeState(new UpgradeSequence((EnergyRefill) this.unit));
                } else {
                    this.unit.changeState(new MultiStepSlideState(this.unit));
                }
            } else {
                // Example: stage 20, amount 15, cap 29 delivers 14 and leaves stage 6; with the
                // amount already at or above the cap nothing is delivered and the popup gets the
                // full stage.
                int remainingPopulation = clampedPopulation - realPopulation;
                if (remainingPopulation > 0) {
                    Collectable.spawnLanding(1, remainingPopulation, (int) this.unit.getX(), (int) this.unit.getY(), (int) this.unit.getZ());
                    trackAttackEvent(remainingPopulation);
                    NoticeManager noticeManager = NoticeManager.getInstance();
                    TierEntry entry = new TierEntry();
                    entry.span = remainingPopulation;
                    noticeManager.dispatchTo(0, entry);
                    this.unit.stage -= remainingPopulation;
                } else {
                    NotEnoughPopcapPopup.getInstance().show(this.unit.stage, this.unit instanceof EnergyRefill);
                }
            }
            SaveManager.markDirty(13);
            return true;
        }
        return false;
    }

    @Override
    public final void onEnter() {
        // Outside tutorial mode, layer 0 shows a sprite for this unit; onExit hides the layer
        // again.
        if (!QuestManager.getTutorialMode()) {
            LayerManager.getInstance().setFrame(0, LayerManager.getInstance().createSpriteAt(0, this.unit));
            LayerManager.getInstance().showLayer(0, false);
        }
        // The sprite is translated to the unit's x and y, with maxPopulation as the third
        // argument.
        Sprite f = new Sprite(7, 106);
        f.translate((int) this.unit.getX(), (int) this.unit.getY(), maxPopulation);
        this.unit.overlayStyle.addItem(f, true, false);
        // Only units that aren't an EnergyRefill hide the boat, and onExit doesn't show it again.
        if (!(this.unit instanceof EnergyRefill)) {
            MinigameController.setBoatVisible(false);
        }
    }

    @Override
    public final void onExit() {
        // Clears the whole overlay style, not just the sprite from onEnter, and hides layer 0 even
        // when tutorial mode skipped showing it.
        this.unit.overlayStyle.clear();
        LayerManager.getInstance().hideLayer(0, false);
    }

    @Override
    public final void setOwner(GameEntity owner) {
        super.setOwner(owner);
        // The owner must be a BoosterGem or the cast throws ClassCastException.
        this.unit = (BoosterGem) owner;
    }
}
