/*
 * Keyframe player that writes a GuiElement's keyed values along a timeline position. Each Bounds
 * item pins a value for one key at one position. advance and seekEnd repeatedly ask findPair for
 * the nearest unused keyframes around a position. emitSegment then interpolates between the two,
 * or writes a lone keyframe, through renderer.setValueByKey. activeItems records the keys already
 * written in the current pass, so each key is set at most once per pass.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

final class EventScheduler {
   int mode;
   int stageId;
   /**
    * Keyframes used in the current pass. It is cleared at the start of advance and seekEnd, and
    * findPair skips any key listed here.
    */
   private ArrayList<Bounds> activeItems = new ArrayList<>();
   int position = 0;
   int minPosition = Integer.MAX_VALUE;
   int maxPosition = Integer.MIN_VALUE;
   int offset;
   ArrayList<Bounds> items = new ArrayList<>();
   GuiElement renderer;

   private void addActive(Bounds entry) {
      if (entry != null) {
         this.activeItems.add(entry);
      }
   }

   private void emitSegment(Bounds start, Bounds end, int position) {
      if (start == null && end != null) {
         this.emitSingle(end);
      } else if (start != null && end == null) {
         this.emitSingle(start);
      } else {
         int value1 = start.value;
         int value2 = end.value;
         int position1 = start.position;
         int position2 = end.position;
         // on stages 30, 27 and 10, key 2 is shifted to center the design width on screen
         if ((this.stageId == 30 || this.stageId == 27 || this.stageId == 10) && start.key == 2) {
            value1 += (GLLib.getScreenWidth() - GameConfig.designWidth) >> 1;
            value2 += (GLLib.getScreenWidth() - GameConfig.designWidth) >> 1;
         }

         // With start at position 10 and value 0, end at position 20 and value 100, and evaluation
         // at 15, interpolate receives a span of 10 and an elapsed distance of 5.
         int interpValue = GLLib.interpolate(value1, value2, position2 - position1, position - position1);
         this.renderer.setValueByKey(start.key, interpValue);
      }
   }

   private void emitSingle(Bounds entry) {
      if ((this.stageId == 30 || this.stageId == 27 || this.stageId == 10) && entry.key == 2) {
         this.renderer.setValueByKey(entry.key, entry.value + ((GLLib.getScreenWidth() - GameConfig.designWidth) >> 1));
      } else {
         this.renderer.setValueByKey(entry.key, entry.value);
      }
   }

   private boolean hasActiveType(int typeId) {
      int i = 0;

      for (int size = this.activeItems.size(); i < size; i++) {
         if (this.activeItems.get(i).key == typeId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Takes the first later keyframe, in list order, whose key is unused. It then takes the last
    * keyframe at or before the position with an unused key, limited to that same key when a later
    * one was found. The result is {before, after}, and either side may be null. It returns null
    * only when neither exists, and that ends the caller's loop.
    */
   private Bounds[] findPair(int position) {
      Bounds first = null;

      for (int i = 0; i < this.items.size(); i++) {
         Bounds entry = this.items.get(i);
         if (entry.position > position && !this.hasActiveType(entry.key)) {
            first = entry;
            break;
         }
      }

      Bounds second = null;

      for (int ix = this.items.size() - 1; ix >= 0; ix--) {
         Bounds entry = this.items.get(ix);
         if (entry.position <= position && !this.hasActiveType(entry.key) && (first == null || entry.key == first.key)) {
            second = entry;
            break;
         }
      }

      return second != null || first != null ? new Bounds[]{second, first} : null;
   }

   /**
    * Evaluates the timeline at the position held before delta is added. Each loop pass marks at
    * least one new key as used, so the loop runs at most once per distinct key. The method returns
    * false once the evaluated position is past maxPosition.
    */
   public final boolean advance(int delta) {
      int temp = this.position;
      this.position += delta;
      this.activeItems.clear();

      Bounds[] entries;
      do {
         entries = this.findPair(temp);
         if (entries != null) {
            this.emitSegment(entries[0], entries[1], temp);
            this.addActive(entries[0]);
            this.addActive(entries[1]);
         }
      } while (entries != null);

      return temp > this.maxPosition ? false : true;
   }

   /**
    * Moves straight to maxPosition and writes every key's value at that point, using the same loop
    * as advance.
    */
   public final void seekEnd() {
      this.position = this.maxPosition;
      this.activeItems.clear();

      Bounds[] entries;
      do {
         entries = this.findPair(this.maxPosition);
         if (entries != null) {
            this.emitSegment(entries[0], entries[1], this.maxPosition);
            this.addActive(entries[0]);
            this.addActive(entries[1]);
         }
      } while (entries != null);
   }
}
