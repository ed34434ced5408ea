/*
 * An actor that owns a LevelScreen skip model, saves it under tag 10052 and, when read back,
 * becomes its scene's player character. Static price parameters come from table 17, with the row
 * picked by the highest spawn count. calcSkipPrice turns milliseconds into a price. rollSkipLimit
 * draws from one of two ranges depending on whether the current city's player skip model is
 * paused. It always starts in FightState.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.FightState;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.math.MathUtil;

import org.json.JSONObject;

public final class SkipPriceActor extends BoardActor {
   public LevelScreen skipModel;
   /**
    * Shared by all instances and set only by loadParams, which attach calls before the base
    * attach.
    */
   private static float priceExponent;
   private static int minRange;
   private static int minRangeLevel;
   private static int maxRange;
   private static int maxRangeLevel;

   /**
    * Seconds are truncated, and the price is seconds^exponent / 100 × multiplier × seconds +
    * 0.999, truncated. Example: 45 s, exponent 1, multiplier 1 gives 20.25 + 0.999, so 21. Under
    * one second the price is 0.
    */
   public static int calcSkipPrice(int millis) {
      int seconds = millis / 1000;
      // A missing section or key leaves the multiplier at 1.
      JSONObject params = GameConfig.getInstance().config.optJSONObject("minigame_params");
      float multiplier = 1.0F;
      if(params != null) {
         multiplier = (float)params.optDouble("skip_price_multiplier", 1.0D);
      }

      return (int)(Math.pow((double)seconds, (double)priceExponent) / 100.0D * (double)(multiplier * (float)seconds) + 0.9990000128746033D);
   }

   public static int rollSkipLimit() {
      int limit;
      // A paused skip model draws from the max pair, otherwise from the min pair, each passing its
      // level value plus one as the upper argument.
      if(CityManager.getInstance().currentCity.playerCharacter.skipModel.paused) {
         limit = MathUtil.randomIntInRange(maxRange, maxRangeLevel + 1);
      } else {
         limit = MathUtil.randomIntInRange(minRange, minRangeLevel + 1);
      }

      return limit;
   }

   public static void loadParams() {
      int level = 1;

      // The level is the largest of 1 and the first three spawn counts, and the row read is level
      // - 1. Example: counts 0, 4, 2 read row 3.
      for(int index = 0; index < 3; ++index) {
         if(level < GameWorld.spawnCounts[index]) {
            level = GameWorld.spawnCounts[index];
         }
      }

      priceExponent = OdsTables.getFloatValue(17, 2, level - 1);
      minRange = OdsTables.getIntValue(17, 0, level - 1);
      maxRange = OdsTables.getIntValue(17, 3, level - 1);
      minRangeLevel = OdsTables.getIntValue(17, 1, level - 1);
      maxRangeLevel = OdsTables.getIntValue(17, 4, level - 1);
   }

   @Override
   public final void attach(GameWorld world, float x, float y, float z) {
      // The skip model and parameters exist before the base attach, since readTagData and
      // saveToTags use skipModel without a null check.
      this.skipModel = new LevelScreen();
      this.skipModel.setPaused(false);
      loadParams();
      super.attach(world, x, y, z);
   }

   @Override
   public final void readTagData(RecordStore tags, boolean restore) {
      super.readTagData(tags, restore);
      // Expects tag 10052, as written by saveToTags.
      this.skipModel.readState(tags.get(Integer.valueOf(10052)).getRecords());
      this.scene.playerCharacter = this;
   }

   @Override
   public final RecordStore saveToTags() {
      RecordStore tags = super.saveToTags();
      Variant skipState = new Variant(this.skipModel.writeState());
      tags.put(10052, skipState);
      return tags;
   }

   @Override
   public final void initComponents() {
      // Unlike BoardActor, the level is set to 1 and FightState is used whatever the mode.
      this.setLevel(1);
      this.removeFromQueue();
      FightState fightState = new FightState(this);
      this.changeState(fightState);
      this.enqueueState(fightState);
   }

   @Override
   public final boolean hasBodyData() {
      return false;
   }

   public final LevelScreen getSkipModel() {
      return this.skipModel;
   }

   @Override
   public final BaseActionState createView() {
      return new FightState(this);
   }
}
