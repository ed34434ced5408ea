/*
 * A milestone whose stage targets are item ids to collect once each, not amounts: targetCount
 * counts the targets that are not -1, collected records each distinct id seen, and progress counts
 * them. Completion is announced once when progress reaches targetCount, and advanceStage then
 * jumps straight to stage 3. collected is saved and loaded under key 7037 alongside the base stage
 * and progress.
 */
package com.solsatra.android.GAND.board;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;

public final class CollectMilestone extends Milestone {
   private int targetCount;
   private int[] collected;

   public CollectMilestone(int milestoneId, int[] targets, int[] rewards) {
      super(milestoneId, targets, rewards);
      this.targetCount = 0;

      int i;
      // Targets of -1 are placeholders and are not counted.
      for(i = 0; i < this.stageTargets.length; ++i) {
         if (this.getStageTarget(i) != -1) {
            ++this.targetCount;
         }
      }

      this.collected = new int[this.stageTargets.length];

      for(i = 0; i < this.collected.length; ++i) {
         // -1 marks a free slot.
         this.collected[i] = -1;
      }

   }

   @Override
   public final void loadState(RecordStore record) {
      super.loadState(record);
      int[] saved = record.get(7037).getIntArray();
      // Copies only the overlap, so a shorter saved array leaves the remaining slots as they were,
      // and extra saved entries are dropped.
      System.arraycopy(saved, 0, this.collected, 0, Math.min(saved.length, this.collected.length));
   }

   @Override
   public final void advance(int itemId) {
      if (this.stage.getValue() < this.targetCount) {
         boolean added = false;

         // Only the first target equal to itemId is handled. Example with targets {10, 20, -1}:
         // advance(10) fills slot 0 and sets progress 1, a second advance(10) changes nothing, and
         // advance(20) brings progress to 2 and calls notifyCompleted.
         search:
         for(int i = 0; i < this.stageTargets.length; ++i) {
            if (itemId == this.getStageTarget(i)) {
               int slot = 0;

               while(true) {
                  // The id is not yet in collected, so it goes into the first free slot; with no
                  // free slot nothing is added.
                  if (slot >= this.collected.length) {
                     slot = 0;

                     while(true) {
                        if (slot < this.collected.length) {
                           if (this.collected[slot] != -1) {
                              ++slot;
                              continue;
                           }

                           this.collected[slot] = itemId;
                           this.setProgress(this.progress.getValue() + 1);
                           added = true;
                        }
                        break search;
                     }
                  }

                  if (itemId == this.collected[slot]) {
                     break search;
                  }

                  ++slot;
               }
            }
         }

         if (added && this.progress.getValue() == this.targetCount && !this.rewarded) {
            this.notifyCompleted();
            this.rewarded = true;
         }

         this.dirty = true;
      }
   }

   @Override
   public final float getProgressRatio() {
      // With no targets, stage 0 is not below targetCount 0, so the ratio is 1 and no division by
      // zero happens.
      return this.stage.getValue() < this.targetCount ? (float)this.progress.getValue() / (float)this.targetCount : 1.0F;
   }

   @Override
   public final RecordStore saveState() {
      RecordStore record = super.saveState();
      record.put(7037, new Variant(this.collected));
      return record;
   }

   @Override
   public final int getStageLabel() {
      return OdsTables.getIntValue(45, 9, this.id);
   }

   @Override
   public final int getTargetCount() {
      return this.targetCount;
   }

   @Override
   public final int getDisplayStage() {
      return this.progress.getValue() >= this.targetCount ? 3 : 0;
   }

   @Override
   public final boolean canAdvanceStage() {
      return this.stage.getValue() < this.targetCount && this.progress.getValue() >= this.targetCount;
   }

   @Override
   public final void advanceStage() {
      if (this.stage.getValue() < this.targetCount) {
         this.setStage(3);
         this.dirty = true;
         this.rewarded = false;
      }

   }
}
