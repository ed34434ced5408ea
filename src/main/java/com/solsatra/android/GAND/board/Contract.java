/*
 * Holds one timed contract whose duration, reward id, main DropTable and up to three requirement
 * DropTables are read from table 50 at row contractId. A contract's clock runs from startTime when
 * it starts directly, or from pausedAt plus elapsedOffset when it waits behind others.
 * applyDeduction and startBoost shorten the remaining time, and the shown elapsed time catches up
 * over the boost. complete and start report to listener, so listener must be set before either is
 * called. save and load move the timing fields through a RecordStore.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.ContactListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class Contract implements Cloneable {

  public int contractId;
  public int rewardId;
  public int durationMs;
  public DropTable slot;
  public ArrayList<DropTable> slots;
  public boolean completed;
  /**
   * Set by start or by a manager; checkAutoComplete does nothing while it is false.
   */
  boolean running;
  /**
   * Milliseconds the contract waits after pausedAt before its own clock begins, normally the time
   * still owed by the contracts ahead of it.
   */
  int elapsedOffset;
  /**
   * Clock time the contract began when it was not queued; stays 0 while the contract waits behind
   * others.
   */
  private long startTime;
  boolean boosted;
  long boostStartTime;
  public boolean fresh;
  /**
   * deductedAmount holds the last deduction, and decayedAmount is the part of it not yet shown
   * during a boost.
   */
  int deductedAmount;
  int decayedAmount;
  /**
   * Non-zero only while the contract is queued; every timing method uses it instead of startTime
   * when set.
   */
  long pausedAt;
  public ContactListener listener;
  /**
   * Static, so the ten-minute alert is raised once across all contracts.
   */
  private static boolean longAlertShown = false;

  /**
   * An id of -1 builds an empty shell with no table data. Any other id reads columns 8 to 11 and
   * the column pairs (1,2), (3,4) and (5,6) of its row.
   */
  public Contract(int contractId) {
    this.slots = new ArrayList<>();
    this.running = false;
    this.completed = false;
    this.fresh = true;
    if (contractId == -1) {
      return;
    }
    this.contractId = contractId;
    new StringBuilder("Contract constructor - couldn't find db row index for contractId: ").append(this.contractId).append(". This contract will not work");
    GLLib.debugTrace();
    if (this.contractId >= 0) {
      // Duration is read only for ids of 0 or above, so any other id keeps durationMs at 0.
      this.durationMs = GeomUtil.secondsToMillis(OdsTables.getIntValue(50, 8, this.contractId));
    }
    this.slot = new DropTable(OdsTables.getIntValue(50, 10, this.contractId), OdsTables.getIntValue(50, 11, this.contractId));
    this.rewardId = OdsTables.getIntValue(50, 9, contractId);
    // i takes 1, 3 and 5, so each pass reads a kind and its amount from neighbouring columns, and
    // a kind of -1 leaves that requirement out.
    for (int i = 1; i <= 6; i += 2) {
      int kind = OdsTables.getIntValue(50, i, this.contractId);
      if (kind != -1) {
        this.slots.add(new DropTable(kind, OdsTables.getIntValue(50, i + 1, this.contractId)));
      }
    }
  }

  /**
   * Remaining time at or below the column 14 threshold gives 0. Above it, the result is whatever
   * Resources2.getDiscountedRate returns for the remaining milliseconds.
   */
  public final int getRemainingTime() {
    int remaining = this.durationMs - getElapsedTime();
    if (remaining > GeomUtil.secondsToMillis(OdsTables.getIntValue(50, 14, this.contractId))) {
      return Resources2.getDiscountedRate(remaining);
    }
    return 0;
  }

  /**
   * Completes the contract once the clock reaches its base plus durationMs. For example, pausedAt
   * 10000, elapsedOffset 5000 and durationMs 3000 complete at time 18000.
   */
  void checkAutoComplete() {
    if (this.running) {
      long baseTime = this.pausedAt == 0 ? this.startTime : this.pausedAt + this.elapsedOffset;
      if (!this.completed && TimerManager.getCurrentTime() >= baseTime + ((long) this.durationMs)) {
        complete(0);
      }
    }
  }

  public final int getElapsedTime() {
    long baseTime;
    if (this.pausedAt == 0) {
      baseTime = this.startTime;
    } else {
      baseTime = this.pausedAt + this.elapsedOffset;
    }
    // While a boost animates, the deducted time is added back gradually
    if (this.boosted) {
      // decayedAmount moves the base later, so part of the deduction from applyDeduction is hidden
      // until select lowers decayedAmount.
      baseTime += (long) this.decayedAmount;
    }
    // Capped at durationMs. The value is negative while a queued contract's base still lies in the
    // future.
    return (int) Math.min(TimerManager.getCurrentTime() - baseTime, (long) this.durationMs);
  }

  public static void markLongAlertShown(boolean alertShown) {
    longAlertShown = true;
  }

  public final int getRewardId() {
    return OdsTables.getIntValue(50, 0, this.contractId);
  }

  /**
   * Object.clone copies fields shallowly, so the copy shares slot, slots and listener with the
   * original, but its timing and completion are reset. It returns null if cloning throws.
   */
  public final Contract copyState() {
    Contract contract = null;
    try {
      contract = (Contract) super.clone();
      contract.completed = false;
      contract.running = false;
      contract.elapsedOffset = 0;
      contract.startTime = 0;
      contract.pausedAt = 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return contract;
  }

  /**
   * Walks the requirements from last to first, applies each one and tells the upgrade menu which
   * item kind changed.
   */
  public final void releaseSlots() {
    for (int size = this.slots.size() - 1; size >= 0; size--) {
      DropTable dropTable = this.slots.get(size);
      dropTable.apply();
      UpgradeMenu2.getInstance().onItemChanged(dropTable.kind.getValue());
    }
  }

  public final void startBoost() {
    this.boosted = true;
    this.fresh = true;
    this.boostStartTime = System.currentTimeMillis();
  }

  /**
   * The limits are in milliseconds. Under 240000 nothing happens. From 240000 up to 600000, or
   * once the alert has been shown, notifications are switched on unless muted. At 600000 or more
   * the first time, quest event 217 fires.
   */
  public final void showLongAlert() {
    if (this.durationMs >= 240000) {
      if (this.durationMs < 600000 || longAlertShown) {
        if (!NotificationManager.isMuted()) {
          NotificationManager.setEnabled(true, true);
        }
      } else {
        QuestManager.getInstance().triggerEvent(217, -1, -1);
        longAlertShown = true;
      }
    }
  }

  /**
   * Key 33187 says which timer key holds the saved time, as written by save. Only one of startTime
   * and pausedAt is restored, and contractId and slots come from the constructor.
   */
  public final void load(RecordStore recordStore) {
    Variant rawRecord = recordStore.get(33187);
    if (rawRecord.getBoolean(false)) {
      this.startTime = TimerManager.getTimerRemaining(recordStore, 7029);
    } else {
      this.pausedAt = TimerManager.getTimerRemaining(recordStore, 7034);
    }
    this.durationMs = recordStore.get(7030).getInt(0);
    this.running = recordStore.get(7031).getBoolean(false);
    this.completed = recordStore.get(7032).getBoolean(false);
    this.elapsedOffset = recordStore.get(7033).getInt(0);
  }

  @Override
  public final Object clone() {
    return copyState();
  }

  /**
   * Moves the active base earlier by i. For example, startTime 50000 with i 3000 becomes 47000, so
   * elapsed grows by 3000.
   */
  public final void applyDeduction(int i) {
    this.fresh = false;
    this.deductedAmount = i;
    if (this.pausedAt == 0) {
      this.startTime -= (long) i;
    } else {
      this.pausedAt -= (long) i;
    }
  }

  public final RecordStore save() {
    RecordStore recordStore = new RecordStore();
    recordStore.put(7028, new Variant((short) this.contractId));
    if (this.startTime != 0) {
      TimerManager.setTimer(recordStore, 7029, this.startTime);
    } else {
      TimerManager.setTimer(recordStore, 7034, this.pausedAt);
    }
    recordStore.put(7030, new Variant(this.durationMs));
    recordStore.put(7031, new Variant(this.running));
    recordStore.put(7032, new Variant(this.completed));
    // Stores the same test that chose key 7029 or 7034 above, so that load reads back the right
    // key.
    recordStore.put(33187, new Variant(this.startTime != 0));
    recordStore.put(7033, new Variant(this.elapsedOffset));
    return recordStore;
  }

  /**
   * Fires quest event 125, then hands completionOption to the listener and plays sound 19 at the
   * horizontal screen centre.
   */
  public final void complete(int completionOption) {
    QuestManager.getInstance().dispatchEvent(125, contractId, contractId, 0, 0);
    this.completed = true;
    this.listener.onAttach(this, completionOption);
    SoundManager.playSound(19, GLLib.getScreenWidth() >> 1);
    AchievementTracker.getInstance().setCount(32, 1);
  }

  /**
   * Lowering the offset brings a queued contract's start earlier by i milliseconds.
   */
  public final void reduceElapsed(int i) {
    this.elapsedOffset -= i;
  }

  /**
   * True when every requirement can be afforded, and also when there are none.
   */
  public final boolean allSlotsDone() {
    for (int size = this.slots.size() - 1; size >= 0; size--) {
      if (!this.slots.get(size).canAfford()) {
        return false;
      }
    }
    return true;
  }

  /**
   * In tutorial mode every contract lasts 2000 ms.
   */
  public final void start() {
    if (QuestManager.getTutorialMode()) {
      this.durationMs = 2000;
    }
    // A queued contract keeps its pausedAt-based clock instead of a fresh start time.
    if (this.pausedAt == 0) {
      this.startTime = TimerManager.getCurrentTime();
    }
    this.running = true;
    this.completed = false;
    // A contract that is already due completes here, so the start notice and sound are skipped.
    checkAutoComplete();
    if (!this.completed) {
      this.listener.onAttach(this);
      SoundManager.playSound(20, GLLib.getScreenWidth() >> 1);
      GeomUtil.logMessage("Start contract");
    }
  }

}
