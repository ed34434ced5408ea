/*
 * Coordinates feed loading and applies the result. startInitialFeed picks a crypt key and starts
 * the InitialFeed.bin operation on HestiaConfig. loadFeedState then turns the loaded configuration
 * into an expiry time and a game config. Last, it calls applyFeedData, which copies offline store
 * prices into CatalogIndex entries and refreshes cached screens. The expiry is kept as whole
 * seconds in expiryEpochSec, and isExpired compares the current time against it.
 */
package com.solsatra.android.GAND.sns;

import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.economy.ResourceGoal;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.crm.HestiaConfig;
import com.solsatra.gllib.crm.ItemList;
import com.solsatra.gllib.crm.OfflineStore;
import com.solsatra.gllib.crm.PlayerProfile;
import com.solsatra.gllib.crm.PriceItem;
import com.solsatra.gllib.crm.PriceList;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

public final class FeedManager {
   public int phase;
   public PeriodicTimer shortTimer;
   public PeriodicTimer longTimer;
   /**
    * Five increasing intervals, from 20000 up to 300000; tierCount is set to the same length, 5.
    */
   public final int[] refreshIntervals;
   public boolean applyDeferred;
   public boolean refreshPending;
   public boolean hasRetryFlag;
   public int failCount;
   /**
    * Seconds since the epoch, parsed as UTC; 0 means no expiry, and isExpired then returns false.
    */
   public long expiryEpochSec;
   public final int tierCount;

   public FeedManager() {
      int[] intervals = new int[5];
      intervals[0] = 20000;
      intervals[1] = 45000;
      intervals[2] = 90000;
      intervals[3] = 180000;
      intervals[4] = 300000;
      this.refreshIntervals = intervals;
      this.tierCount = 5;
      this.refreshPending = false;
      this.phase = 0;
      this.shortTimer = new PeriodicTimer(30000);
      this.longTimer = new PeriodicTimer(300000);
      this.applyDeferred = false;
      this.expiryEpochSec = 0L;
      this.hasRetryFlag = false;
      this.failCount = 0;
   }

   public final void startInitialFeed() {
      HestiaConfig config;
      (config = HestiaConfig.getInstance()).cryptKey = OnlineManager.getSocialStorage().identity.defaultKey;
      // The social identity's default key is set first, so a profile key, when present, overrides
      // it and is the one the operation below uses.
      if (PlayerProfile.getInstance().key != null) {
         config.cryptKey = PlayerProfile.getInstance().key;
      }

      // The operation starts only after the key is chosen; phase 2 and refreshPending record that
      // the initial feed was requested, and the short timer stays paused meanwhile.
      config.startOperation(new Object[]{0, "InitialFeed.bin", null});
      this.shortTimer.setPaused(true);
      this.phase = 2;
      this.refreshPending = true;
   }

   /**
    * The current time is divided by 1000 to match the stored seconds. For example, with expiry
    * 1000, a time of 1000999 gives 1000 > 1000, which is false, while 1001000 gives 1001, which is
    * true.
    */
   public final boolean isExpired() {
      return this.expiryEpochSec > 0L && TimerManager.getCurrentTime() / 1000L > this.expiryEpochSec;
   }

   /**
    * lastError becomes 0 when an expiry source is found, -11 when refresh is not allowed and -12
    * when there are no config entries. In both error cases, and on any exception, the expiry falls
    * back to 0.
    */
   public void loadFeedState() {
      String expiry = null;
      try {
         HestiaConfig config = HestiaConfig.getInstance();
         if (HestiaConfig.refreshAllowed) {
            if (config.getConfigCount() > 0) {
               // Only the first element of the first config entry is used as the expiry source.
               Vector entry = (Vector) HestiaConfig.configEntries.elementAt(0);
               HestiaConfig.lastError = 0;
               expiry = config.formatExpiry((String) entry.elementAt(0));
            } else {
               HestiaConfig.lastError = -12;
            }
         } else {
            HestiaConfig.lastError = -11;
         }

         if (expiry != null) {
            // The expiry is parsed as a UTC yyyy-MM-dd HH:mm:ss timestamp. For example, 1970-01-01
            // 00:01:40 gives 100000 ms, which is stored as 100.
            SimpleDateFormat format;
            (format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).setTimeZone(TimeZone.getTimeZone("UTC"));
            this.expiryEpochSec = format.parse(expiry).getTime() / 1000L;
         } else {
            this.expiryEpochSec = 0L;
         }
      } catch (Exception e) {
         this.expiryEpochSec = 0L;
      }

      GameConfig gameConfig = GameConfig.getInstance();
      JSONObject configJson;
      // When game config JSON is present it replaces GameConfig's, and the home city's income and
      // scores are recomputed so they reflect the new values.
      if ((configJson = HestiaConfig.getInstance().gameConfig) != null) {
         gameConfig.config = configJson;
         GameWorld homeCity;
         (homeCity = CityManager.getInstance().homeCity).recalculateIncome(false);
         homeCity.updateScores(false, true);
      }

      // This runs on every path, including after a parse failure, so prices are reapplied whenever
      // feed state is loaded.
      this.applyFeedData();
   }

   /**
    * In tutorial mode this only sets applyDeferred. Otherwise it copies offline store prices into the
    * catalog when the store is initialized.
    */
   public void applyFeedData() {
      if (!QuestManager.getTutorialMode()) {
         CatalogIndex catalog = CatalogIndex.getInstance();
         if (OfflineStore.getInstance().initialized) {
            String endDate;
            // The end date is parsed only when it is non-empty and not the literal text null. A
            // parse failure sets endTime to 0, while a missing date leaves the previous endTime in
            // place.
            if ((endDate = OfflineStore.getInstance().getEndDate()) != null && endDate.length() > 0 && !endDate.equals("null")) {
               try {
                  SimpleDateFormat format;
                  (format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).setTimeZone(TimeZone.getTimeZone("UTC"));
                  catalog.endTime = format.parse(endDate).getTime();
               } catch (Exception e) {
                  catalog.endTime = 0L;
               }
            }

            OfflineStore.getInstance();
            // ready is recomputed from false and becomes true once any matched entry has a
            // multiplier different from its stackCount or is below its goal.
            catalog.ready = false;
            // offered records every store item name, so the later pass can tell which catalog
            // entries the store no longer lists.
            HashMap offered = new HashMap<>();
            PriceList priceList = OfflineStore.getInstance().priceList;
            catalog.clearSlots();
            int index = 0;

            for(int count = priceList.prices.size(); index < count; ++index) {
               PriceItem priceItem = (PriceItem)priceList.prices.elementAt(index);
               String itemName = priceItem.item;
               offered.put(itemName, priceItem);
               // Store items without a catalog entry are recorded in offered but otherwise
               // ignored.
               if (catalog.itemsByName.containsKey(itemName)) {
                  ResourceGoal entry = catalog.itemsByName.get(itemName);
                  // The current price and currency come from the first item of billing method 0's
                  // pendingQueue. The previous ones come from its sentQueue when that is
                  // non-empty; otherwise the current values fill both.
                  ItemList prices = priceItem.getBillingMethod(0).pendingQueue;
                  double price = prices.getFirstNumber(0);
                  String currency = prices.getFirstString(0);
                  prices = priceItem.getBillingMethod(0).sentQueue;
                  if (prices.items.size() > 0) {
                     double previousPrice = prices.getFirstNumber(0);
                     String previousCurrency = prices.getFirstString(0);
                     entry.progress = price;
                     entry.goal = previousPrice;
                     entry.tier = ResourceGoal.currencyTier(currency);
                     entry.previousTier = ResourceGoal.currencyTier(previousCurrency);
                  } else {
                     entry.progress = price;
                     entry.goal = price;
                     entry.tier = ResourceGoal.currencyTier(currency);
                     entry.previousTier = ResourceGoal.currencyTier(currency);
                  }

                  // multiplier takes the quantity, and stackCount takes the replaced quantity when
                  // that is positive. For example, a quantity of 5 with a replaced quantity of 3
                  // gives 5 and 3, which sets ready.
                  entry.multiplier = (int)priceItem.getQuantity();
                  if (priceItem.getReplacedQuantity() <= 0.0D) {
                     entry.stackCount = (int)priceItem.getQuantity();
                  } else {
                     entry.stackCount = (int)priceItem.getReplacedQuantity();
                  }

                  if (!catalog.ready && (entry.multiplier != entry.stackCount || entry.isBelowGoal())) {
                     catalog.ready = true;
                  }

                  if (!entry.active) {
                     entry.active = true;
                  }

                  catalog.itemsByName.put(itemName, entry);
                  // Entries below their goal claim the offline store slot for their type index;
                  // clearSlots emptied all slots before the loop.
                  if (entry.isBelowGoal()) {
                     int slot = OfflineStoreScreen.slotForType(catalog.indexByName.get(itemName).intValue());
                     catalog.slotUsed[slot] = true;
                  }
               }
            }

            // items no longer offered by the store are deactivated, roads excepted
            for (String key : catalog.itemsByName.keySet()) {
               if (!"road".equals(key.toLowerCase(Locale.ENGLISH)) && !offered.containsKey(key)) {
                  ResourceGoal entry;
                  if ((entry = catalog.itemsByName.get(key)).active) {
                     entry.active = false;
                  }
               }
            }

         }
         // Cached screens are refreshed whenever tutorial mode is off, even if the store was not
         // initialized.
         ScreenManager.refreshCached();
      } else {
         this.applyDeferred = true;
      }
   }
}
