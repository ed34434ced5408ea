/*
 * Tracks a staged achievement: stages 0 to 2 each have a target in stageTargets and a reward in
 * stageRewardIds, and stage 3 means finished. advance adds to progress, and the first time
 * progress reaches the current target, notifyCompleted opens a result screen and moves this entry
 * to the front of the achievements screen. claim then spawns the reward, reports it and calls
 * advanceStage. Stage and progress are kept in SecureInt and saved under keys 7035 and 7036.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.scene.DelayedStartState;
import com.solsatra.android.GAND.screen.AchievementsScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.secure.SecureInt;

public class Milestone {
   protected int id;
   /**
    * Needs an entry for each stage reached below 3, since getTargetCount indexes it by stage.
    */
   protected SecureInt[] stageTargets;
   private SecureInt[] stageRewardIds;
   SecureInt stage = new SecureInt();
   SecureInt progress = new SecureInt();
   protected boolean dirty = true;
   /**
    * Guards notifyCompleted so it runs once per stage; advanceStage clears it.
    */
   protected boolean rewarded = false;
   private boolean instantComplete;

   public Milestone(int milestoneId, int[] targets, int[] rewards) {
      this.id = milestoneId;
      this.stageTargets = new SecureInt[targets.length];
      this.stageRewardIds = new SecureInt[rewards.length];
      this.progress = new SecureInt();
      this.stage = new SecureInt();

      int i;
      for(i = 0; i < targets.length; ++i) {
         this.stageTargets[i] = new SecureInt();
         this.stageTargets[i].setValue(targets[i]);
      }

      for(i = 0; i < rewards.length; ++i) {
         this.stageRewardIds[i] = new SecureInt();
         this.stageRewardIds[i].setValue(rewards[i]);
      }

      // A value of 1 in column 13 of table 45 makes advance replace progress instead of adding to
      // it.
      this.instantComplete = OdsTables.getIntValue(45, 13, milestoneId) == 1;
   }

   public void loadState(RecordStore record) {
      this.setStage(record.get(7035).getInt(0));
      this.setProgress(record.get(7036).getInt(0));
   }

   public void advance(int amount) {
      if (this.stage.getValue() < 3) {
         if (this.instantComplete) {
            // With progress 5, advance(3) gives 8 normally but 3 when instantComplete is set.
            this.setProgress(amount);
         } else {
            this.setProgress(this.progress.getValue() + amount);
         }

         if (this.stage.getValue() < 3 && this.progress.getValue() >= this.getTargetCount() && !this.rewarded) {
            this.notifyCompleted();
            this.rewarded = true;
         }

         this.dirty = true;
      }
   }

   public final void seedProgress(int value) {
      // Only seeds an untouched counter; any nonzero progress is kept.
      if (this.progress.getValue() == 0) {
         this.setProgress(value);
      }

   }

   public final int getStageTarget(int index) {
      return this.stageTargets[index].getValue();
   }

   protected final void setProgress(int value) {
      this.progress.setValue(value);
   }

   protected final void setStage(int value) {
      this.stage.setValue(value);
   }

   public float getProgressRatio() {
      return this.stage.getValue() < 3 ? (float)this.progress.getValue() / (float)this.getTargetCount() : 1.0F;
   }

   public RecordStore saveState() {
      RecordStore record = new RecordStore();
      record.put(7035, new Variant(this.stage.getValue()));
      record.put(7036, new Variant(this.progress.getValue()));
      return record;
   }

   protected final void notifyCompleted() {
      ScreenManager.getInstance().openResultScreen(4, this.id);
      DelayedStartState.setPendingStart(true);
      AchievementsScreen.getInstance().moveToFront(this.id);
   }

   public final int getRewardId() {
      return OdsTables.getIntValue(45, 12, this.id);
   }

   public final int getId() {
      return this.id;
   }

   public int getStageLabel() {
      // Stages 0, 1 and 2 read columns 9, 10 and 11 of table 45, and a finished milestone reuses
      // column 11.
      return this.stage.getValue() < 3 ? OdsTables.getIntValue(45, this.stage.getValue() + 9, this.id) : OdsTables.getIntValue(45, 11, this.id);
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   public final boolean isFinished() {
      return this.stage.getValue() >= 3;
   }

   public final int getProgress() {
      return this.progress.getValue();
   }

   public int getTargetCount() {
      return this.stage.getValue() < 3 ? this.stageTargets[this.stage.getValue()].getValue() : 0;
   }

   /**
    * A target that is met but not yet claimed shows as the next stage: stage 1 with progress at
    * its target displays 2.
    */
   public int getDisplayStage() {
      return this.stage.getValue() < 3 ? (this.progress.getValue() >= this.getTargetCount() ? this.stage.getValue() + 1 : this.stage.getValue()) : 3;
   }

   public final int getCurrentReward() {
      return this.stage.getValue() < 3 ? this.stageRewardIds[this.stage.getValue()].getValue() : 0;
   }

   public boolean canAdvanceStage() {
      return this.stage.getValue() < 3 && this.progress.getValue() >= this.getTargetCount();
   }

   /**
    * progress is not reset, so later targets are compared with the running total. A next target of
    * 0 or less skips to stage 3; for targets {10, 0, 30}, claiming stage 0 finishes the milestone.
    */
   public void advanceStage() {
      if (this.stage.getValue() < 3) {
         this.setStage(this.stage.getValue() + 1);
         if (this.stage.getValue() < 3 && this.getTargetCount() <= 0) {
            this.setStage(3);
         }

         this.dirty = true;
         this.rewarded = false;
      }
   }

   public final void claim(int x, int y) {
      if (this.stage.getValue() < 3) {
         // The reward is spawned and reported for the current stage before advanceStage moves on.
         Collectable.spawnAtSpot(4, this.getCurrentReward(), x, y);
         StatsReporter.trackProgressEvent(this, this.getCurrentReward());
         this.advanceStage();
         TextManager.getText(this.getRewardId());
         this.getCurrentReward();
         SaveManager.markDirty(5);
      }

   }

   /**
    * The argument is ignored; dirty always becomes false.
    */
   public final void clearDirty(boolean value) {
      this.dirty = false;
   }
}
