/*
 * A popup that fills its labels from population and capacity data each time onBack opens it, and
 * closes on any touch-down. At maximum population it only sets labels 2 and 3 to fixed texts
 * before opening. Otherwise it opens, plays two sounds, writes the current capacity into label 2
 * and a count followed by a font glyph into label 3, and, when anisotropicEnabled is set, shows
 * resource 1 against resource 2 as text and as a bar fill. setHighlighted returns a new copy built
 * from this group rather than changing it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class ItemSelectPopup extends GroupNode {
   public ItemSelectPopup(int id, short[][] layout) {
      super(id, layout);
      this.markLocked();
   }

   private ItemSelectPopup(GroupNode source, boolean highlighted) {
      super(source, highlighted);
   }

   @Override
   public final Widget setHighlighted(boolean highlighted) {
      return new ItemSelectPopup(this, highlighted);
   }

   @Override
   public final boolean onTouchDown(float x, float y) {
      this.resume();
      return true;
   }

   @Override
   public final void onBack() {
      // Glyph index for the count suffix; it stays 4 unless the special branch below switches it
      // to 81.
      int fontChar = 4;
      if(Progression.isPopulationMax()) {
         this.getLabel(2).setIndexText(2195);
         this.getLabel(3).setIndexText(2241);
         // In this branch the labels are set before super.onBack, the reverse of the order in the
         // other branch.
         super.onBack();
      } else {
         super.onBack();
         SoundManager.playSound(24, GLLib.getScreenWidth() >> 1);
         int capacity = Progression.getCurrentCapacity();
         MessageBuilder capacityText = TextManager.getTextHolder(16513).appendNumber(capacity, 1);
         ArrayList<TextArg> capacityParts = capacityText.parts;
         String capacityString = capacityText.build();
         this.getLabel(2).setItemsAndText(16513, capacityParts, capacityString);
         if(GameConfig.anisotropicEnabled) {
            TextManager.formatAndSend(Resources2.getResourceAmount(1), Resources2.getResourceAmount(2), this.getLabel(8));
            // The float cast makes the ratio fractional, e.g. 30 of 120 gives a fill of 0.25
            // instead of integer 0.
            this.getProgressBar(6).setFillRatio((float)Resources2.getResourceAmount(1) / Resources2.getResourceAmount(2));
         }

         SoundManager.playSound(94, GLLib.getScreenWidth() >> 1);
         int count;
         if(!Resources2.isSpecialBelowCap()) {
            // The count is read from OdsTables with the current population as the third argument;
            // the special case uses a fixed count of 1 and glyph 81 instead.
            count = OdsTables.getIntValue(23, 4, Progression.getPopulation());
         } else {
            fontChar = 81;
            count = 1;
         }

         // Each label receives both the builder's parts and its built string under the same text
         // id.
         MessageBuilder countText = TextManager.getTextHolder(16514).appendNumber(count, 1).appendChar(FontManager.getCharAt(fontChar));
         ArrayList<TextArg> countParts = countText.parts;
         String countString = countText.build();
         this.getLabel(3).setItemsAndText(16514, countParts, countString);
      }
   }
}
