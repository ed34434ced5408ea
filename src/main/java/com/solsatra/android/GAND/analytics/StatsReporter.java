/*
 * Collects game and purchase state into ordered string arrays and sends them as numbered tracking
 * events through one shared reporter object. ensureInstance creates that object, and its
 * constructor sets up a TrackingSdk client. Every static send method passes through the private
 * sendEvent, which drops events while enabled is false. Many events add the same snapshot of
 * player level, resources 2 and 5, board remaining and completed count, all read at send time.
 * Item lists are flattened by item kind: a few kinds fill fixed amount fields, and the rest become
 * id/count slots looked up with OdsTables.getIntValue(44, 29, kind).
 */
package com.solsatra.android.GAND.analytics;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.Milestone;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.iap.PromoItem;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.iap.IapBridge;
import com.solsatra.gllib.crm.JsonKeys;
import com.solsatra.sdk.tracking.TrackingSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class StatsReporter {

   /**
    * Stored together with sourceId by setPendingItems; the two lists are held by reference, not
    * copied here.
    */
   public static ArrayList<DropTable> primaryItems = null;
   public static ArrayList<DropTable> secondaryItems = null;
   /**
    * Checked by sendEvent on every call, so clearing it silences all events from this reporter at
    * once.
    */
   public boolean enabled = true;
   /**
    * Set after the first device-data event so sendDeviceInfo reports only once; resetProfileSent
    * lowers it again.
    */
   private boolean profileSent = false;
   public TrackingSdk tracker;
   /**
    * Stays null until ensureInstance runs; every static send method dereferences it, so
    * ensureInstance must be called first.
    */
   public static StatsReporter instance = null;
   public static int sceneId = -1;
   private static boolean eventsEnabled = false;
   /**
    * Keyed by event id; the static block pre-fills the four tracked ids as inactive, and
    * startEventTimer adds or re-arms others.
    */
   public static HashMap<Integer, Boolean> eventActive = new HashMap<>();
   /**
    * Start value per event id, read by sendEventDuration; startEventTimer and the static block
    * both store 0.
    */
   public static HashMap<Integer, Long> eventStartTimes = new HashMap<>();
   public static ArrayList<Integer> trackedEventIds = new ArrayList<>();
   public static int sourceId = -1;
   public static boolean sendPending = false;
   public static boolean debugMode = false;
   private static boolean resultPending = false;
   public static boolean gameStarted = false;
   private static boolean suppressUserReport = false;
   private static boolean trialActive = false;
   public static ArrayList<Integer> seenIds = new ArrayList<>();
   /**
    * -1 means no user report is pending; sendUserReport acts only while another value is set and
    * resets it to -1 after sending.
    */
   private static int pendingUserId = -1;
   public static boolean syncNeeded = false;


   public StatsReporter() {
      try {
         // The tracker's first argument joins five app properties with colons; the anonymous id is
         // built from a generated UUID, and the Android id is passed separately.
         this.tracker = TrackingSdk.create(GLLib.getAppProperty("GAME-PRODUCT-ID") + ":" + GLLib.getAppProperty("GAME-GGI") + ":" + GLLib.getAppProperty("GameVer") + ":" + GLLib.getAppProperty("GAME-PLATFORM") + ":" + GLLib.getAppProperty("GAME-SHOP"), GLLib.getAppProperty("GAME-IGP-CODE"), "anonymous:" + android.support.a.Utils.getUuid(), android.support.a.Utils.getAndroidId(), "mdc");
      } catch (Exception e) {
         // Any exception is only printed, so tracker can stay null; sendEvent calls the static
         // TrackingSdk.trackEvent and does not read this field.
         e.printStackTrace();
      }

   }

   static {
      // Registers the four timed event ids so that sendEventDuration finds an entry for each of
      // them even before any timer has started.
      trackedEventIds.add(Integer.valueOf(108490));
      trackedEventIds.add(Integer.valueOf(108494));
      trackedEventIds.add(Integer.valueOf(108491));
      trackedEventIds.add(Integer.valueOf(124905));

      for (int i = 0; i < trackedEventIds.size(); ++i) {
         int eventId = trackedEventIds.get(i).intValue();
         eventActive.put(Integer.valueOf(eventId), Boolean.valueOf(false));
         eventStartTimes.put(Integer.valueOf(eventId), Long.valueOf(0L));
      }

   }

   private static int percentDelta(float current, float previous) {
      // Returns the percent change from previous to current, truncated toward zero, or 0 when
      // previous is not positive; for example current 150 and previous 100 give 150*100/100-100 =
      // 50.
      return previous > 0.0F?(int)(current * 100.0F / previous - 100.0F):0;
   }

   public static StatsReporter getInstance() {
      return instance;
   }

   public static void sendDeviceInfo() {
      // Only the first call after construction or after resetProfileSent sends the device data;
      // later calls do nothing.
      if(!instance.profileSent) {
         String deviceData = DeviceInfo.getInstance().getDeviceData();
         instance.sendEvent(168904, new String[]{deviceData});
         instance.profileSent = true;
      }

   }

   public static void sendUserInfo() {
      // Sends only the shared state snapshot, with each number turned into a string by
      // concatenation.
      String level = "" + Progression.getLevel();
      String resource2 = "" + Resources2.getResourceAmount(2);
      String resource5 = "" + Resources2.getResourceAmount(5);
      String remaining = "" + BoardScreen.getRemaining();
      String completed = "" + BoardActor.getCompletedCount();
      instance.sendEvent(51835, new String[]{level, resource2, resource5, remaining, completed});
   }

   public static boolean getEventsEnabled() {
      return eventsEnabled;
   }

   public static boolean getResultPending() {
      return resultPending;
   }

   public static boolean getTrialActive() {
      return trialActive;
   }

   public static void sendBattleResult(int resultType, int sourceType, int extra) {
      // These defaults stay "0" unless the purchase branch below replaces them, so non-IAP sources
      // report zero currency, country, price, delta and discount.
      String currencyCode = "0";
      String country = "0";
      String price = "0";
      int currencyDelta = 0;
      int discount = 0;
      String itemUid;
      String receipts;
      // Source 124735 takes every detail from the last in-app purchase; any other source uses the
      // starter pack's promoTime as the item uid and looks up its receipt.
      if(sourceType == 124735) {
         int packageId = IapBridge.getPurchasedPackageId();
         String packageType = IapBridge.getPurchasedPackageType();
         long currency = IapBridge.getVirtualCurrency(packageId, packageType);
         long oldCurrency = IapBridge.getOldVirtualCurrency(packageId, packageType);
         currencyCode = IapBridge.getLastCurrencyIsoCode();
         country = IapBridge.getCountryIso();
         price = "" + IapBridge.getLastPurchasedPrice();
         // Growth of the package's virtual currency over its old amount; for example 120 against
         // 100 gives 20.
         currencyDelta = percentDelta((float)currency, (float)oldCurrency);
         receipts = IapBridge.getPurchaseReceipts();
         // On the Google Play shop the discount comes from a freshly built promo item; elsewhere
         // it is the absolute value of the bridge's effective discount.
         if(GeomUtil.isGooglePlayShop()) {
            PromoManager.getInstance();
            discount = PromoManager.buildItem(packageId, packageType, (PromoItem)null).discountPercent;
         } else {
            discount = Math.abs(IapBridge.getPromoEffectiveDiscount(packageId, packageType));
         }

         int promoted = 0;
         // A purchase counts as promoted when either the currency grew or a discount applied.
         if(currencyDelta > 0 || discount > 0) {
            promoted = 1;
         }

         // Promoted purchases get a "_1" suffix on the tracking uid
         StringBuilder uidBuilder = (new StringBuilder()).append(IapBridge.getItemTrackingUid(packageId, packageType));
         String suffix = "";
         if(promoted != 0) {
            suffix = "_1";
         }

         itemUid = uidBuilder.append(suffix).toString();
      } else {
         itemUid = PromoManager.getInstance().starterPack.promoTime;
         receipts = IapBridge.getPurchaseReceipt(itemUid);
      }

      String resource4 = "" + Resources2.getResourceAmount(4);
      String level = "" + Progression.getLevel();
      String resource2 = "" + Resources2.getResourceAmount(2);
      String resource5 = "" + Resources2.getResourceAmount(5);
      String remaining = "" + BoardScreen.getRemaining();
      String completed = "" + BoardActor.getCompletedCount();
      String resource3 = "" + Resources2.getResourceAmount(3);
      String transactionId = IapBridge.getTransactionId();
      // A missing transaction id or the value "11111" is reported as "0"; otherwise the bridge is
      // asked for the id again.
      if(transactionId != null && !transactionId.equals("11111")) {
         transactionId = IapBridge.getTransactionId();
      } else {
         transactionId = "0";
      }

      // The order of this array is the event's field layout; the fifth and seventeenth entries are
      // always "0".
      instance.sendEvent(51806, new String[]{currencyCode, itemUid, country, resource4, "" + 0, "" + sourceType, price, "" + discount, level, resource2, resource5, remaining, completed, "" + extra, "" + currencyDelta, resource3, "0", receipts, transactionId});
   }

   public static void trackEventBasic(int actionId, int sourceType, int subType, int itemCount, int itemId, int amountKind1, int amountKind4, int amountKind3, int amountKind0) {
      // The starter-pack flag is false here, so source 210631 takes its uid from the purchased
      // package.
      trackEventFlagged(actionId, sourceType, subType, itemCount, itemId, amountKind1, amountKind4, amountKind3, amountKind0, false);
   }

   public static void trackUnitEvent(int actionId, int unitType, int category, int count, int cost, int capacity, int current, int bonus, int target, int location, int used, int remaining) {
      int column;
      // Maps categories 41 to 53 to a column for the OdsTables lookup; any other category gives
      // column -1.
      switch(category) {
      case 41:
         column = 4;
         break;
      case 42:
         column = 13;
         break;
      case 43:
         column = 5;
         break;
      case 44:
         column = 9;
         break;
      case 45:
         column = 14;
         break;
      case 46:
         column = 6;
         break;
      case 47:
         column = 10;
         break;
      case 48:
         column = 15;
         break;
      case 49:
         column = 7;
         break;
      case 50:
         column = 11;
         break;
      case 51:
         column = 16;
         break;
      case 52:
         column = 8;
         break;
      case 53:
         column = 12;
         break;
      default:
         column = -1;
      }

      int itemId = OdsTables.getIntValue(51, column, unitType);
      // Sends with fixed action 111547, count 1, capacity 0 and location 230521. The caller's
      // location lands in the used slot, so the event goes out only when that value is nonzero or
      // the item id is 239597, and capacity 0 keeps the percent at 0.
      trackCountEvent(111547, 0, itemId, 1, 0, 0, -1, 0, -1, 230521, location, 0, 0);
   }

   public static void trackCountEvent(int actionId, int level, int itemId, int count, int cost, int capacity, int current, int bonus, int target, int location, int used, int remaining, int percent) {
      String playerLevel = "" + Progression.getLevel();
      String resource2 = "" + Resources2.getResourceAmount(2);
      String resource5 = "" + Resources2.getResourceAmount(5);
      String boardRemaining = "" + BoardScreen.getRemaining();
      String completed = "" + BoardActor.getCompletedCount();
      // A bonus is reported only alongside a positive cost.
      if(cost <= 0) {
         bonus = 0;
      }

      // Nothing is sent when used, remaining, cost and percent are all zero, unless the item id is
      // 239597.
      if(used != 0 || remaining != 0 || cost != 0 || percent != 0 || itemId == 239597) {
         // When no percent was given and current equals target, the percent is derived from used,
         // else from remaining, else from 0. With used 30 and capacity 120 this gives 100-3000/120
         // = 75; with 0 it gives 100, or 0 when capacity is not positive.
         if(percent == 0 && current == target) {
            if(used == 0) {
               if(remaining == 0) {
                  percent = computePercent(0, capacity);
               } else {
                  percent = computePercent(remaining, capacity);
               }
            } else {
               percent = computePercent(used, capacity);
            }
         }

         instance.sendEvent(51908, new String[]{"" + used, "" + level, "" + itemId, "" + count, "" + cost, "" + bonus, "" + percent, playerLevel, resource2, resource5, boardRemaining, completed, "" + location, "" + remaining, "" + actionId});
      }
   }

   public static void trackEventFlagged(int actionId, int sourceType, int subType, int itemCount, int itemId, int amountKind1, int amountKind4, int amountKind3, int amountKind0, boolean useStarterPack) {
      String level = "" + Progression.getLevel();
      String resource2 = "" + Resources2.getResourceAmount(2);
      String resource5 = "" + Resources2.getResourceAmount(5);
      String remaining = "" + BoardScreen.getRemaining();
      String completed = "" + BoardActor.getCompletedCount();
      String itemUid;
      // Only source 210631 gets a real item uid, from the starter pack or from the purchased
      // package; every other source reports "N/A".
      if(sourceType == 210631) {
         if(useStarterPack) {
            itemUid = PromoManager.getInstance().starterPack.promoTime;
         } else {
            itemUid = IapBridge.getItemTrackingUid(IapBridge.getPurchasedPackageId(), IapBridge.getPurchasedPackageType());
         }
      } else {
         itemUid = "N/A";
      }

      instance.sendEvent(205672, new String[]{itemUid, "" + amountKind3, "" + actionId, "" + sourceType, "" + subType, "" + itemCount, "" + itemId, "" + amountKind1, level, resource2, resource5, remaining, completed, "" + amountKind4, "" + amountKind0});
   }

   public static void trackItemEvent(int actionId, int sourceType, int subType, DropTable item) {
      trackItemEventFull(0, sourceType, subType, item, 0, 0, 0, 0);
   }

   public static void trackItemEventFull(int actionId, int sourceType, int subType, DropTable item, int amountKind1, int amountKind4, int amountKind3, int amountKind0) {
      int itemCount = 0;
      int itemId = 0;
      int kind = item.kind.getValue();
      // Kinds 0, 1, 3 and 4 overwrite the matching amount argument, kinds -1, 2 and 5 add nothing,
      // and any other kind becomes the single item count and id.
      switch(kind) {
      case -1:
      case 2:
      case 5:
         break;
      case 0:
         amountKind0 = item.count.getValue();
         break;
      case 1:
         amountKind1 = item.count.getValue();
         break;
      case 3:
         amountKind3 = item.count.getValue();
         break;
      case 4:
         amountKind4 = item.count.getValue();
         break;
      default:
         itemCount = item.count.getValue();
         itemId = OdsTables.getIntValue(44, 29, kind);
      }

      // Passes the adjusted values through trackEventBasic, so the event always goes out as a
      // non-starter-pack event 205672.
      trackEventBasic(actionId, sourceType, subType, itemCount, itemId, amountKind1, amountKind4, amountKind3, amountKind0);
   }

   public static void trackListEvent(int actionId, int sourceType, int subType, List<DropTable> costs, List<DropTable> rewards) {
      // The given actionId is replaced by the fixed 232448, and the fallback count is 0, so an
      // empty cost list stays all zeros.
      trackListEventWithCount(232448, sourceType, subType, costs, rewards, 0);
   }

   public static void trackListEventWithCount(int actionId, int sourceType, int subType, List<DropTable> costs, List<DropTable> rewards, int fallbackCount) {
      String costKind4 = "0";
      String costKind3 = "0";
      String costKind0 = "0";
      String costCount1 = "0";
      String costCount2 = "0";
      String costCount3 = "0";
      String costCount4 = "0";
      String costCount5 = "0";
      String costId1 = "0";
      String costId2 = "0";
      String costId3 = "0";
      String costId4 = "0";
      String costId5 = "0";

      // Costs of kinds 0, 3 and 4 go to their own fields, and a later item of the same kind
      // overwrites an earlier one; kind -1 is skipped.
      for(int i = 0; i < costs.size(); ++i) {
         DropTable item = costs.get(i);
         int kind = item.kind.getValue();
         int count = item.count.getValue();
         switch(kind) {
         case -1:
            break;
         case 0:
            costKind0 = "" + count;
            break;
         case 3:
            costKind3 = "" + count;
            break;
         case 4:
            costKind4 = "" + count;
            break;
         default:
            // Other kinds fill the next free id/count slot
            if(costId1 == "0") {
               costId1 = "" + OdsTables.getIntValue(44, 29, kind);
               costCount1 = "" + count;
            } else if(costId2 == "0") {
               costId2 = "" + OdsTables.getIntValue(44, 29, kind);
               costCount2 = "" + count;
            } else if(costId3 == "0") {
               costId3 = "" + OdsTables.getIntValue(44, 29, kind);
               costCount3 = "" + count;
            } else if(costId4 == "0") {
               costId4 = "" + OdsTables.getIntValue(44, 29, kind);
               costCount4 = "" + count;
            } else if(costId5 == "0") {
               costId5 = "" + OdsTables.getIntValue(44, 29, kind);
               costCount5 = "" + count;
            }
         }
      }

      String rewardKind3 = "0";
      String rewardKind1 = "0";
      String rewardId2 = "0";
      String rewardId1 = "0";
      String rewardCount2 = "0";
      String rewardCount1 = "0";

      // Rewards of kinds 1 and 3 get their own fields, kind -1 is skipped, and every other kind,
      // including 0 and 4, competes for the two id/count slots.
      for(int i = 0; i < rewards.size(); ++i) {
         DropTable item = rewards.get(i);
         int kind = item.kind.getValue();
         int count = item.count.getValue();
         switch(kind) {
         case -1:
            break;
         case 1:
            rewardKind1 = "" + count;
            break;
         case 3:
            rewardKind3 = "" + count;
            break;
         default:
            if(rewardId1 == "0") {
               rewardId1 = "" + OdsTables.getIntValue(44, 29, kind);
               rewardCount1 = new StringBuilder().append(count).toString();
            } else if(rewardId2 == "0") {
               rewardId2 = "" + OdsTables.getIntValue(44, 29, kind);
               rewardCount2 = new StringBuilder().append(count).toString();
            }
         }
      }

      // With no costs at all, a positive fallbackCount is reported in the first slot under the
      // fixed id 235924.
      if(costs.isEmpty() && fallbackCount > 0) {
         costCount1 = "" + fallbackCount;
         costId1 = "235924";
      }

      // Clears the flag that markResultPending raises, just before the event is sent.
      resultPending = false;
      instance.sendEvent(232446, new String[]{costKind4, costCount1, costCount2, costCount3, costCount4, costCount5, rewardCount1, rewardCount2, costId1, costId2, costId3, costId4, costId5, rewardId1, rewardId2, "" + subType, "" + sourceType, "" + actionId, rewardKind1, costKind3, rewardKind3, costKind0});
   }

   public static void trackUnitItemsEvent(int actionId, int sourceType, Unit unit, DropTable[] costs, int amount, int amountKind0, DropTable... rewards) {
      // A null unit reports "0" for both type and level; otherwise the level is the decoded mode
      // plus one.
      String typeId = unit == null ? "0" : "" + OdsTables.getIntValue(0, 126, unit.entityId);
      String level = unit == null ? "0" : "" + (GLLib.decodeInt(unit.mode) + 1);
      // Action 232464 first treats amount as a kind 1 reward and action 232463 as a kind 3 reward;
      // a matching item in rewards overwrites these values.
      String rewardKind1 = actionId == 232464 ? "" + amount : "0";
      String rewardKind3 = actionId == 232463 ? "" + amount : "0";
      String costKind3 = "0";
      String costId3 = "0";
      String costId2 = "0";
      String costId1 = "0";
      String costCount3 = "0";
      String costCount2 = "0";
      String costCount1 = "0";
      if(costs != null) {
         for(int i = 0; i < costs.length; ++i) {
            DropTable item = costs[i];
            int kind = item.kind.getValue();
            int count = item.count.getValue();
            // Costs with a zero count or kind -1 are ignored; kind 3 has its own field, and other
            // kinds fill at most three id/count slots.
            if(count != 0 && kind != -1) {
               if(kind == 3) {
                  costKind3 = "" + count;
               } else if(costId1 == "0") {
                  costId1 = "" + OdsTables.getIntValue(44, 29, kind);
                  costCount1 = "" + count;
               } else if(costId2 == "0") {
                  costId2 = "" + OdsTables.getIntValue(44, 29, kind);
                  costCount2 = "" + count;
               } else if(costId3 == "0") {
                  costId3 = "" + OdsTables.getIntValue(44, 29, kind);
                  costCount3 = "" + count;
               }
            }
         }
      }

      String rewardId2 = "0";
      String rewardCount2 = "0";
      String rewardId1 = "0";
      String rewardCount1 = "0";
      // Null entries, non-positive counts, kind -1, and kinds whose looked-up id is negative are
      // skipped before any field is set.
      for(int i = 0; i < rewards.length; ++i) {
         DropTable item = rewards[i];
         if(item != null) {
            int kind = item.kind.getValue();
            int count = item.count.getValue();
            if(count > 0 && kind != -1) {
               int itemId = OdsTables.getIntValue(44, 29, kind);
               if(itemId >= 0) {
                  if(kind == 3) {
                     rewardKind3 = new StringBuilder().append(count).toString();
                  } else if(kind == 1) {
                     rewardKind1 = "" + count;
                  } else if(kind == 0) {
                     // A kind 0 reward replaces the amountKind0 argument instead of taking an id
                     // slot.
                     amountKind0 = count;
                  } else if(rewardId1 == "0") {
                     rewardId1 = "" + itemId;
                     rewardCount1 = "" + count;
                  } else if(rewardId2 == "0") {
                     rewardId2 = "" + itemId;
                     rewardCount2 = "" + count;
                  }
               }
            }
         }
      }

      instance.sendEvent(232462, new String[]{typeId, level, rewardCount1, rewardCount2, costCount1, costCount2, costCount3, rewardId1, rewardId2, costId1, costId2, costId3, "" + sourceType, "" + actionId, rewardKind1, rewardKind3, costKind3, "" + amountKind0});
   }

   public static void trackPurchaseEvent(int actionId, int sourceType, String extra) {
      // Sends nothing while offline.
      if(GLLib.isOnline()) {
         int packageId = IapBridge.getPurchasedPackageId();
         String packageType = IapBridge.getPurchasedPackageType();
         PromoItem starterPack = PromoManager.getInstance().starterPack;
         int currencyDelta = percentDelta(IapBridge.getVirtualCurrency(packageId, packageType), IapBridge.getOldVirtualCurrency(packageId, packageType));
         int discount;
         if(GeomUtil.isGooglePlayShop()) {
            PromoManager.getInstance();
            discount = PromoManager.buildItem(packageId, packageType, (PromoItem)null).discountPercent;
         } else {
            discount = Math.abs(IapBridge.getPromoEffectiveDiscount(packageId, packageType));
         }

         // Same rule as sendBattleResult: growth in currency or any discount adds the "_1" suffix
         // to the tracked uid.
         int promoted = currencyDelta <= 0 && discount <= 0 ? 0 : 1;
         String itemUid;
         // When a starter pack exists and its type equals the purchased package type, its
         // promoTime is used as the uid instead of the package's tracking uid.
         if(starterPack != null && starterPack.type.equals(packageType)) {
            itemUid = PromoManager.getInstance().starterPack.promoTime;
         } else {
            itemUid = IapBridge.getItemTrackingUid(packageId, packageType);
         }

         // No event is sent if no uid could be found.
         if(itemUid != null) {
            String trackedUid = new StringBuilder().append(itemUid).append(promoted != 0 ? "_1" : "").toString();
            instance.sendEvent(51810, new String[]{trackedUid, "" + actionId, "" + sourceType, "" + extra});
         }
      }
   }

   public static void trackGroupEvent(int actionId, Unit unit, int count, int cost, int capacity, int current, int bonus, int target, int location, int used, int remaining, int percent) {
      // The level is reported only when computeMask(3) is positive; otherwise it is 0.
      int level = unit.computeMask(3) > 0 ? GLLib.decodeInt(unit.mode) + 1 : 0;
      int typeId = OdsTables.getIntValue(0, 126, unit.entityId);
      trackCountEvent(actionId, level, typeId, count, cost, capacity, current, bonus, target, location, used, remaining, percent);
   }

   public static void trackSingleItemEvent(int actionId, DropTable item, int count, int cost, int capacity, int current, int bonus, int target, int location, int used, int remaining, int percent) {
      // Cost and remaining are passed as 0, and current and target are both -1. The event is
      // therefore sent only when used is nonzero or the item id is 239597, and then its percent is
      // derived from used and capacity.
      trackCountEvent(actionId, 0, OdsTables.getIntValue(44, 29, item.kind.getValue()), count, 0, capacity, -1, 0, -1, location, used, 0, 0);
   }

   public static void setPendingItems(int sourceId, ArrayList<DropTable> primaryItems, ArrayList<DropTable> secondaryItems) {
      // Overwrites all three static fields together, so the lists from any earlier call are
      // replaced.
      StatsReporter.sourceId = sourceId;
      StatsReporter.primaryItems = primaryItems;
      StatsReporter.secondaryItems = secondaryItems;
   }

   private void sendEvent(int eventId, String... params) {
      // The single gate for every event sent by this class.
      if(this.enabled) {
         TrackingSdk.trackEvent(eventId, params);
      }
   }

   public static void trackGroupItemEvent(Unit unit, DropTable item, int quantity, int cost, int slot, int amountKind0) {
      // The action id comes from table column 127 for the unit's entity, and the source is fixed
      // at 231685.
      trackItemEventFull(OdsTables.getIntValue(0, 127, unit.entityId), 231685, 0, item, 0, 0, 0, amountKind0);
   }

   public static void trackProgressEvent(Milestone milestone, int value) {
      // The milestone's looked-up id becomes the action, and value is reported in the kind 4
      // amount field.
      trackEventBasic(OdsTables.getIntValue(45, 14, milestone.getId()), 205681, 0, 0, 0, 0, value, 0, 0);
   }

   public static void trackResultEvent(Quest quest, ArrayList<DropTable> rewards) {
      int eventId = -1;
      // Quest param3 values 0 to 3 choose the event action; any other value leaves it at -1.
      switch(quest.param3) {
      case 0:
         eventId = 232122;
         break;
      case 1:
         eventId = 232124;
         break;
      case 2:
         eventId = 232125;
         break;
      case 3:
         eventId = 232123;
         break;
      default:
         break;
      }

      int amountKind0 = 0;
      int amountKind3 = 0;
      int amountKind4 = 0;
      int amountKind1 = 0;
      int itemId = 0;
      int itemCount = 0;

      // When several rewards share a kind, the last one wins, and only the last item of an "other"
      // kind is reported as the item.
      for(int i = 0; i < rewards.size(); ++i) {
         DropTable item = rewards.get(i);
         int kind = item.kind.getValue();
         switch(kind) {
         case -1:
         case 2:
         case 5:
            break;
         case 0:
            amountKind0 = item.count.getValue();
            break;
         case 1:
            amountKind1 = item.count.getValue();
            break;
         case 3:
            amountKind3 = item.count.getValue();
            break;
         case 4:
            amountKind4 = item.count.getValue();
            break;
         default:
            itemCount = item.count.getValue();
            itemId = OdsTables.getIntValue(44, 29, kind);
         }
      }

      trackEventBasic(eventId, 205679, 0, itemCount, itemId, amountKind1, amountKind4, amountKind3, amountKind0);
   }

   public static void trackErrorEvent(String message, int code, int value, int count, int extra, int level, int type) {
      // Prints the current call stack before reporting, which shows where the error event came
      // from.
      new Exception().printStackTrace();
      String resource4 = "" + Resources2.getResourceAmount(4);
      String resource3 = "" + Resources2.getResourceAmount(3);
      instance.sendEvent(51817, new String[]{message, resource4, "" + code, "" + type, "" + level, "" + count, resource3, "" + value, "" + extra});
   }

   public static void trackSectionEvent(int sectionId, int action) {
      // Nothing is sent when either argument is 111829; trackJsonEvent relies on this to drop its
      // shop sections.
      if(sectionId != 111829 && action != 111829) {
         // Section 231680 is reported as 247501 while the home city is not the current city.
         if(sectionId == 231680 && action != 247501) {
            CityManager cityManager = CityManager.getInstance();
            if(cityManager.homeCity != cityManager.currentCity) {
               sectionId = 247501;
            }
         }

         instance.sendEvent(51909, new String[]{"N/A", "N/A", "" + sectionId, "" + action});
      }
   }

   public static void trackPairEvent(int first, int second) {
      instance.sendEvent(245263, new String[]{"" + first, "" + second});
   }

   private static int computePercent(int used, int capacity) {
      int percent;
      if(capacity > 0) {
         // Integer math gives the percent left after used; for example used 30 of capacity 120
         // gives 100-25 = 75. A used value larger than capacity gives a negative result.
         percent = 100 - used * 100 / capacity;
      } else {
         percent = 0;
      }

      return percent;
   }

   public static void setSuppressUserReport(boolean suppressUserReport) {
      StatsReporter.suppressUserReport = suppressUserReport;
   }

   public static void setEventsEnabled(boolean eventsEnabled) {
      StatsReporter.eventsEnabled = eventsEnabled;
   }

   public static void resetSendPending(boolean value) {
      sendPending = false;
   }

   public static void setDebugMode(boolean debugMode) {
      StatsReporter.debugMode = debugMode;
   }

   public static void markResultPending(boolean value) {
      resultPending = true;
   }

   public static void setGameStarted(boolean gameStarted) {
      StatsReporter.gameStarted = gameStarted;
   }

   public static void setTrialActive(boolean trialActive) {
      StatsReporter.trialActive = trialActive;
   }

   public static void resetProfileSent(boolean value) {
      instance.profileSent = false;
   }

   public static void setPendingUserId(int pendingUserId) {
      StatsReporter.pendingUserId = pendingUserId;
   }

   public static void sendPlayerStatus(int value) {
      String resource4 = "" + Resources2.getResourceAmount(4);
      String totalStored = "" + Resources2.getTotalStored();
      String resource1 = "" + Resources2.getResourceAmount(1);
      String level = "" + Progression.getLevel();
      String resource2 = "" + Resources2.getResourceAmount(2);
      String resource5 = "" + Resources2.getResourceAmount(5);
      String remaining = "" + BoardScreen.getRemaining();
      String completed = "" + BoardActor.getCompletedCount();
      String readyQuests = "" + QuestManager.getInstance().countReadyQuests();
      String resource3 = "" + Resources2.getResourceAmount(3);
      String resource0 = "" + Resources2.getResourceAmount(0);
      int languageTextId = 125380;
      // Languages without a case here, such as 6 or 8, keep the default id, which is the same id
      // as language 0.
      switch(TextManager.getLanguage()) {
      case 0:
         languageTextId = 125380;
         break;
      case 1:
         languageTextId = 125370;
         break;
      case 2:
         languageTextId = 125368;
         break;
      case 3:
         languageTextId = 125372;
         break;
      case 4:
         languageTextId = 125369;
         break;
      case 5:
         languageTextId = 125375;
         break;
      case 7:
         languageTextId = 125371;
         break;
      case 9:
         languageTextId = 125377;
         break;
      case 10:
         languageTextId = 125376;
         break;
      case 11:
         languageTextId = 125385;
         break;
      case 12:
         languageTextId = 125383;
         break;
      case 15:
         languageTextId = 125391;
         break;
      case 16:
         languageTextId = 131770;
         break;
      case 17:
         languageTextId = 125382;
         break;
      case 20:
         languageTextId = 164561;
         break;
      default:
         break;
      }

      instance.sendEvent(51904, new String[]{Integer.toString(languageTextId), resource4, "" + value, totalStored, resource1, level, resource2, resource5, remaining, completed, readyQuests, resource3, resource0});
   }

   public static void sendEventDuration(int eventId) {
      // Every call clears gameStarted, even when the timer was not active.
      gameStarted = false;
      // The event id must already be a key in eventActive, set by the static block or by
      // startEventTimer, or unboxing the missing entry throws.
      if(eventActive.get(Integer.valueOf(eventId)).booleanValue()) {
         eventActive.put(Integer.valueOf(eventId), Boolean.valueOf(false));
         // Ids 108490 and 108491 are linked, so ending either one deactivates both.
         if(eventId == 108490 || eventId == 108491) {
            eventActive.put(108490, Boolean.valueOf(false));
            eventActive.put(108491, Boolean.valueOf(false));
         }

         long startTime = eventStartTimes.get(Integer.valueOf(eventId)).longValue();
         // Multiplies the stored value by 0.001 and rounds half up, so 2500 gives 3 and 2499 gives
         // 2.
         instance.sendEvent(51903, new String[]{"" + eventId, "" + (int)((float)startTime * 0.001F + 0.5F)});
      }

   }

   public static void sendCheckpoint(int checkpointId) {
      // Checkpoints are dropped while offline and are not queued.
      if(GLLib.isOnline()) {
         instance.sendEvent(106282, new String[]{"" + checkpointId});
      }

   }

   public static void sendUserReport(int reportId) {
      // Nothing is reported until setPendingUserId stores a value other than -1.
      if(pendingUserId != -1) {
         // A raised suppression flag uses up one call when the pending id is 52009; the pending id
         // stays set, so the next call sends the report.
         if(suppressUserReport && pendingUserId == 52009) {
            suppressUserReport = false;
         } else {
            String userName = OnlineManager.getFacebookUserId();
            // Report 317968 sends "N/A" instead of the Facebook user id.
            if(reportId == 317968) {
               userName = "N/A";
            }

            new StringBuilder("--jordan userId ").append(userName);
            // The event always carries "52009" rather than the pending id itself, and clearing the
            // pending id afterward stops repeat sends.
            instance.sendEvent(51820, new String[]{"" + reportId, "52009", userName});
            pendingUserId = -1;
         }
      }
   }

   public static void setSceneId(int sceneId) {
      StatsReporter.sceneId = sceneId;
   }

   public static void startEventTimer(int eventId) {
      // Marks the event active with a start value of 0; calling it again re-arms a timer that has
      // already ended.
      eventStartTimes.put(Integer.valueOf(eventId), Long.valueOf(0L));
      eventActive.put(Integer.valueOf(eventId), Boolean.valueOf(true));
   }

   public static void addSeenId(int id) {
      // Negative ids and ids already present are ignored; the contains check scans the whole list.
      if(!seenIds.contains(Integer.valueOf(id)) && id >= 0) {
         seenIds.add(Integer.valueOf(id));
      }

   }

   public static void trackJsonEvent(JSONObject json) {
      int sectionId = 0;
      // When the pointcut key is missing or is not a string, the section stays 0 and the event is
      // still sent.
      if(json.has(JsonKeys.pointcutIdKey) && android.support.a.Utils.isString(json, JsonKeys.pointcutIdKey)) {
         String pointcut = json.optString(JsonKeys.pointcutIdKey);
         String arguments = json.optString(JsonKeys.pointcutArgumentsKey);
         // "not_enough_resources" gives a section only when the argument is exactly "item ==
         // cash"; "close_popup" gives 111828; other pointcuts that are not section enter or exit
         // stay 0.
         if(pointcut.equals("not_enough_resources") && arguments.equals("item == cash")) {
            sectionId = 111830;
         } else if(!pointcut.equals("enter_section") && !pointcut.equals("exit_section")) {
            if(pointcut.equals("close_popup")) {
               sectionId = 111828;
            }
         } else if(arguments.equals("section == production")) {
            sectionId = 230521;
         } else if(arguments.equals("section == quest")) {
            sectionId = 111827;
         } else if(arguments.equals("section == mini_game_popup")) {
            sectionId = 230523;
         } else if(arguments.equals("section == shop")) {
            sectionId = 123359;
         } else if(!arguments.equals("section == iap_shop") && !arguments.equals("section == bundles_shop")) {
            sectionId = 0;
         } else {
            sectionId = 111829;
         }
      }

      // Every JSON event uses the fixed action 111828.
      trackSectionEvent(sectionId, 111828);
   }

   /**
    * Synchronized so that two threads calling at once cannot create two reporters; later calls
    * keep the existing one.
    */
   public static synchronized void ensureInstance() {
      if(instance == null) {
         instance = new StatsReporter();
      }

   }

   public static void sendGroupInfo(Unit unit) {
      String typeId = "" + OdsTables.getIntValue(0, 126, unit.entityId);
      // Uses the same type lookup (column 126) and the same decoded-mode-plus-one level as
      // trackUnitItemsEvent, but without a null check on unit.
      String level = "" + (GLLib.decodeInt(unit.mode) + 1);
      instance.sendEvent(230530, new String[]{typeId, level});
   }
}
