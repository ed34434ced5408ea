/*
 * Drives one tap-to-collect cycle for a Unit. onEnter, and onUpdate through it, rebuild the marker
 * overlay. isHeld rolls and spawns the drops at the unit's screen position, then records the entry
 * and changes state. onExit clears the overlay and takes the unit out of the scene. The owner is
 * cast to Unit in several methods, so it must be one.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.VisitFriendHud;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GeomUtil;

/**
 * Reward state of a unit bound to a {@link CityEntry}. On enter a marker
 * sprite is placed in the unit's overlay. A tap drops a base reward and,
 * depending on the entry's saved/synced flags and a random roll, two extra
 * drops; it then updates the entry's timestamp and timer 4, marks the save
 * dirty, reports the event and switches the unit to {@link ResultState}.
 */
public final class ScratchRewardState extends BaseActionState {
    /**
     * The CityEntry whose id and timer are updated on tap.
     */
    private CityEntry cityEntry;

    /**
     * isHeld dereferences cityEntry.identity, so entry must not be null.
     */
    public ScratchRewardState(GameEntity owner, CityEntry entry) {
        super(owner);
        this.owner = owner;
        this.cityEntry = entry;
    }

    @Override
    public final void onUpdate() {
        // Each call runs onEnter again, which clears the overlay before adding a marker, so only
        // one marker is kept.
        this.onEnter();
    }

    @Override
    public final void update(int idleBubbleState) {
        this.owner.tickStyle(idleBubbleState);
    }

    @Override
    public final void onMessage(GroupNode b) {
    }

    @Override
    public final void draw() {
        this.owner.applyRenderState();
        this.owner.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return ((Unit)this.owner).isPressed();
    }

    @Override
    public final boolean isReleased() {
        ((Unit)this.owner).setSelected(true);
        return true;
    }

    @Override
    public final boolean isHeld() {
        if (InputManager.isTapped()) {
            float[] screenPos = CityManager.getInstance().cityView.worldToScreen(this.owner.getX(), this.owner.getY(), this.owner.getZ());
            // The base amount is drawn between values 17 and 18 of table 44, both read at index 3.
            int baseAmount = GeomUtil.randomInt(OdsTables.getIntValue(44, 17, 3), OdsTables.getIntValue(44, 18, 3));
            // Each extra drop is only possible while the entry has not been saved / synced yet.
            boolean saveDrop = CityEntry.isSaved() ? false : true;
            boolean syncDrop = CityEntry.isSynced() ? false : true;
            // The roll is skipped when neither extra drop is still possible.
            if (syncDrop || saveDrop) {
                // The chance shrinks with the number of online friends and is halved while more than a day remains on timer 4.
                int friendCount = OnlineManager.countOnlineFriends();
                long remaining = TimerManager.getInstance().getRemainingTime(4);
                int multiplier = 1;
                if (remaining != -1L && remaining > 86400000L) {
                    multiplier = 2;
                }

                // Example: 2 online friends and over a day left give 100 / (2 * 2) = 25, so each
                // pending drop survives only on a roll of 25 or less. With 1 friend and no long
                // timer the chance is 100 and both pending drops are kept without a roll.
                int chance = 100 / (multiplier * friendCount);
                if (chance < 100) {
                    if (saveDrop) {
                        if (GeomUtil.randomInt(0, 100) <= chance) {
                            saveDrop = true;
                        } else {
                            saveDrop = false;
                        }
                    }

                    if (syncDrop) {
                        if (GeomUtil.randomInt(0, 100) <= chance) {
                            syncDrop = true;
                        } else {
                            syncDrop = false;
                        }
                    }
                }
            }

            // syncAmount stays 0 unless the sync drop happens; the stats event reports it either
            // way.
            int syncAmount = 0;
            // The base drop (category 3) is created on every tap, whatever the rolls.
            new DropTable(3, baseAmount).createOrder(((int)screenPos[0]), ((int)screenPos[1]));
            if (syncDrop) {
                syncAmount = GeomUtil.randomInt(1, 2);
                new DropTable(4, syncAmount).createOrder(((int)screenPos[0]), ((int)screenPos[1]));
                CityEntry.markSync();
                AnalyticsTracker.onSessionStart();
            }

            int dropCount = 0;
            int dropKindValue = 0;
            if (saveDrop) {
                DropTable table = DropTable.createForCategory(2);
                Collectable collectable = table.createOrder(((int)screenPos[0]), ((int)screenPos[1]));
                // The collectable takes element 2 of the VisitFriendHud as its sprite and gets
                // that element's position, at z 0, as its target.
                collectable.sprite = VisitFriendHud.getInstance().getElement(2);
                collectable.targetPosition.set(collectable.sprite.getX(), collectable.sprite.getY(), 0f);
                // These stay 0 without a save drop. Otherwise the kind is mapped through column 29
                // of table 44.
                dropCount = table.count.getValue();
                dropKindValue = OdsTables.getIntValue(44, 29, table.kind.getValue());
                CityEntry.markSave();
            }

            CityEntry entry = this.cityEntry;
            OnlineManager.setTimestamp(entry.identity.userId, true);
            if (!TimerManager.getInstance().isTimerActive(4)) {
                // Timer 4 is started only when it is not already running. Its length runs from now
                // to the same time one day later.
                long duration = TimerManager.addDays(TimerManager.getCurrentTime(), 1) - TimerManager.getCurrentTime();
                TimerManager.getInstance().startTimer(4, duration);
            }

            // The entry is added as a timer listener on every tap.
            TimerManager.getInstance().addListener(entry);
            SaveManager.markDirty(1);
            StatsReporter.trackEventBasic(0, 243393, 0, dropCount, dropKindValue, 0, syncAmount, baseAmount, 0);
            // This tap ends the state. Its onExit clears the marker, and ResultState's onEnter
            // removes the owner from the scene.
            this.owner.changeState(new ResultState(this.owner));
        }

        // Returns true whether or not a tap happened.
        return true;
    }

    @Override
    public final void onEnter() {
        ((Unit)this.owner).enqueueState(this);
        this.owner.addToScene();
        Unit unit = (Unit)this.owner;
        ItemGroup overlay = unit.overlayStyle;
        overlay.clear();
        // The anchor comes from the unit's render mode, and its coordinates are cut to int when
        // the marker is placed.
        float[] anchor = unit.toScreenCoords(unit.getRenderMode());
        Sprite marker = new Sprite(7, 521);
        marker.translate(((int)anchor[0]), ((int)anchor[1]), ((int)anchor[2]));
        overlay.addItem(marker, false, false);
    }

    @Override
    public final void onExit() {
        this.owner.overlayStyle.clear();
        this.owner.removeFromScene();
    }
}
