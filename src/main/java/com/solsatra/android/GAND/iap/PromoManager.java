/*
 * Keeps one shared manager that builds the in-app offer list from the billing bridge and table 55,
 * tracks promo timers and drives purchases. requestFeed asks the bridge for a new feed and sets
 * the busy flag. getDiapItems then builds at most four items, one per table row, sorts them by
 * price, flags discounted ones as pending and requests error popups when the list is unusable.
 * purchase sends a request and remembers the item, and checkPurchase is polled until the bridge
 * reports that same package, then grants it and clears the busy flag. Timer slots 6 to 9 belong to
 * the four promo ids and slot 5 to the starter pack, and their expiry comes back through setIndex.
 */
package com.solsatra.android.GAND.iap;

import com.solsatra.friends.SocialBridge;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.android.GAND.listener.Resettable;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.IapLoadingScreen;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.PurchaseScreen;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.iap.IapBridge;
import com.solsatra.gllib.render.RenderConfig;

import java.util.ArrayList;
import java.util.Collections;

public final class PromoManager implements IndexListener {
    /**
     * Type string that marks an in-game currency item: buying one credits its amount, and a
     * discounted one sets cashPending rather than the other flags.
     */
    private static final String type_cash = "Cash";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PromoManager instance;

    /**
     * Reset in reverse order by notifyStartPurchase; addListener keeps entries unique.
     */
    private ArrayList<Resettable> listeners = new ArrayList<Resettable>(3);

    /** IAP items on feed, sorted by price */
    public ArrayList<PromoItem> diapList;
    public ArrayList<PromoItem> allItems;
    /** Starter pack item (if present) */
    public PromoItem starterPack;
    /** promo ids read from table 55 */
    public ArrayList<String> diapIds = null;
    /** promo ids still pending, removed once their timer has run out */
    public ArrayList<String> pendingPromos = new ArrayList<String>();

    /**
     * Gates popups that are not forced in showPopup, so error popups appear only while it is true,
     * while success messages ignore it.
     */
    public boolean popupEnabled = false;
    /**
     * Busy flag written by setBusy; while it is true requestFeed returns at once, so no new feed
     * starts during a feed or a purchase.
     */
    public boolean pending = false;
    /**
     * Set by markPending for discounted items, by kind; getPendingFeedTime clears all three
     * together once the bridge countdown turns negative.
     */
    public boolean cashPending = false, otherPending = false, starterPending = false;
    public boolean feedPending;

    /**
     * Set by showStarterPack and cleared by disableStarterPack; getDiapItems shows the starter
     * pack again only while it is true.
     */
    private boolean starterPackEnabled = false;
    /** The item sent to the store and not yet answered. */
    private PromoItem requestedItem;
    private int feedRetries = 0;

    public boolean flagS = false;

    /**
     * Timer callback: slots 6 to 9 are the promo timers of diapIds rows 0 to 3, so slot 8 drops
     * the id at row 2 from pendingPromos. Slot 5 ends the starter pack offer and resumes the
     * purchase screen if it is running.
     */
    @Override
    public final void setIndex(final int index) {
        if (index >= 6 && index <= 9) {

            // The ids must be loaded before indexing, because diapIds stays null until the first
            // load.
            loadDiapIds();
            String promoId = diapIds.get(index - 6);
            if (pendingPromos.contains(promoId)) {
                pendingPromos.remove(promoId);
            }
            // With no promo left to watch, this manager stops receiving timer callbacks.
            if (pendingPromos.isEmpty()) {
                TimerManager.getInstance().removeListener(this);
            }

        }

        if (index == 5) {
            disableStarterPack();

            if (PurchaseScreen.getInstance().running) {
                PurchaseScreen.getInstance().resume();
            }
        }
    }

    /**
     * Forced, so the purchase confirmation shows even while popupEnabled is false.
     */
    public void showSuccessMessage(String itemName) {
        debugLog("call ShowSuccessMessage");
        ItemDialog dialog = ItemDialog.withItem(8231, itemName);
        showPopup(dialog, true);
    }

    /**
     * Does nothing unless popups are enabled or force is set; otherwise it activates element 2 of
     * the dialog before calling its onBack.
     */
    private void showPopup(ItemDialog dialog, boolean force) {
        debugLog("call ShowPopup");
        if (popupEnabled || force) {
            dialog.getElement(2).setActive(true);
            debugLog("call GUILayer_PopUp->Show()");

            dialog.onBack();
        }
    }

    /**
     * The error code becomes the dialog's text. The call is not forced, so the popup shows only
     * while popupEnabled is true, although the plus-one button is hidden either way.
     */
    public void showErrorPopup(int dialogId, int errorCode) {

        SocialBridge.hidePlusOneButton();
        ItemDialog dialog = ItemDialog.withItem(dialogId, "" + errorCode);
        showPopup(dialog, false);

    }

    /**
     * Probes the bridge for the entry at this index and type and returns null when the bridge
     * gives no name for it; getDiapItems relies on that null to step to the next index.
     */
    public static PromoItem buildItem(int index, String type, PromoItem maxPrice) {

        PromoItem item = new PromoItem();

        item.itemId = index;
        item.type = type;

        String label = IapBridge.getItemName(index, type);
        if (label == null) {
            return null;
        }

        // These queries only feed the log when beta features are on and leave the item unchanged.
        if (RenderConfig.useBetaFeatures) {
            GLLib.log("DanaDebug: Promo values: time = " + IapBridge.getPromoEndTime());
            GLLib.log("DanaDebug: Promo values: description = " + IapBridge.getPromoDescription());
            GLLib.log("DanaDebug: Promo values: effective discount = " + IapBridge.getPromoEffectiveDiscount(index, type));
            GLLib.log("DanaDebug: Promo values: effective discount amount = " + IapBridge.getPromoEffectiveDiscountAmount(index, type));
            GLLib.log("DanaDebug: Promo values: effective disount price = " + IapBridge.getPromoEffectiveDiscountPrice(index, type));
            GLLib.log("DanaDebug: Promo values: old price = " + IapBridge.getPromoOldPrice(index, type));
            GLLib.log("DanaDebug: Promo values: old price value = " + IapBridge.getPromoOldPriceValue(index, type));
            GLLib.log("DanaDebug: Promo values: time = " + IapBridge.getCashOldPriceValue(index));
        }

        IapBridge.getItemContentId(index, type);
        item.priceText = label;
        item.amount = IapBridge.getVirtualCurrency(index, type);
        item.price = IapBridge.getPriceValue(index, type);
        // discountPrice is taken from the bridge's old promo price value, and the block below
        // compares it with price.
        item.discountPrice = IapBridge.getPromoOldPriceValue(index, type);
        item.description = IapBridge.getPrice(index, type);
        item.oldPriceText = IapBridge.getPromoOldPrice(index, type);
        item.oldAmount = IapBridge.getOldVirtualCurrency(index, type);
        item.promoTime = IapBridge.getItemTrackingUid(index, type);

        if (maxPrice != null) {
            // result is not stored
            Math.abs((int) ((item.amount * maxPrice.price / (maxPrice.amount * item.price) - 1.0F) * 100.0F));
        }

        // On Google Play the percent comes from the two prices: price 3.00 with discountPrice 5.00
        // gives (5.00 - 3.00) * 100 / 5.00 = 40. If price is not below discountPrice,
        // discountPrice is zeroed, so compareTo falls back to price and no discount is shown.
        // Other stores take the bridge's effective discount, made positive.
        if (item.discountPrice > 0.0F) {

            if (GeomUtil.isGooglePlayShop()) {

                if (item.price >= item.discountPrice) {
                    item.discountPrice = 0.0F;
                } else {
                    item.discountPercent = Math.abs((int) ((item.discountPrice - item.price) * 100.0F / item.discountPrice));
                }
            } else {
                item.discountPercent = Math.abs(IapBridge.getPromoEffectiveDiscount(index, type));
            }

        }

        if (RenderConfig.useBetaFeatures) {
            GLLib.log("DanaDebug: Promo values: discount = " + item.discountPercent);
        }

        // Bonus in long arithmetic: oldAmount 100 and amount 150 give 150 * 100 / 100 - 100 = 50.
        // An oldAmount that is not below amount is cleared to zero, which leaves oldPriceDiscount
        // at 0.
        if (item.oldAmount > 0) {
            if (item.oldAmount >= item.amount) {
                item.oldAmount = 0L;
            } else {
                item.oldPriceDiscount = Math.abs((int) (item.amount * 100L / item.oldAmount - 100L));
            }
        }

        return item;
    }

    /**
     * Duplicates are ignored, so a listener added twice is still reset only once per notification.
     */
    public final void addListener(Resettable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the time left on the promo's timer, slot 6 plus its row, or 0 when the promo is not
     * pending or its timer has run out.
     */
    public final int getPromoTimeLeft(String id) {
        if (hasPendingPromo(id)) {
            int index = diapIds.indexOf(id);

            int time = (int) TimerManager.getInstance().getRemainingTime(index + 6);
            if (time <= 0) {
                setIndex(index + 6);
            } else {
                return time;
            }
        }
        return 0;
    }

    /**
     * Copies columns 1 to 14 of the promo's row in table 55; an id that is not in diapIds gives
     * all zeros.
     */
    public final int[] getPromoDigits(String id) {
        int[] ret = new int[14];
        loadDiapIds();
        int index = diapIds.indexOf(id);
        if (index >= 0) {
            int col = 1;
            for (int i = 0; i < 14; i++) {
                ret[i] = OdsTables.getIntValue(55, col++, index);
            }
        }
        return ret;
    }

    /**
     * Also prunes: a pending id whose timer is at or below zero is removed through setIndex and
     * reported as not pending. diapIds must already be loaded, because it is indexed here without
     * loadDiapIds.
     */
    public final boolean hasPendingPromo(String promoId) {
        boolean result = getInstance().pendingPromos.contains(promoId);
        if (result) {
            // check if actually ended and remove
            int index = diapIds.indexOf(promoId);
            index += 6;
            if ((int) TimerManager.getInstance().getRemainingTime(index) <= 0) {
                setIndex(index);
                result = false;
            }
        }
        return result;
    }

    /**
     * Acts only while the IAP menu is not running: true switches the accident manager and quests
     * off, and false switches them back on.
     */
    public static void applyAudioState(boolean enable) {
        if (!IapMenuLayer.getInstance().running) {
            AccidentManager.getInstance().setActive(!enable);
            QuestManager.getInstance().enabled = !enable;
        }
    }

    /**
     * Only discounted items count, by price or by bonus amount. The cash type is checked first, so
     * a cash starter pack sets cashPending and not starterPending.
     */
    public void markPending(PromoItem item) {
        if (item.discountPercent != 0 || item.oldPriceDiscount != 0) {
            if (item.type.equals(type_cash)) {
                cashPending = true;
            } else if (item == starterPack) {
                starterPending = true;
            } else {
                otherPending = true;
            }
        }
    }

    /**
     * Logs its callers and whether a starter pack is set, then returns false in every case.
     */
    private boolean checkStarterPackRestore() {
        if (debugEnabled) {
            StackTraceElement[] els = Thread.currentThread().getStackTrace();
            debugLog("call CheckStarterPackNeedRestore < " + els[2].getMethodName() + " < " + els[3].getMethodName() + " < "
                    + els[4].getMethodName());
        }

        debugLog("m_itemsRestore == null = " + (true));
        debugLog("m_starterPack == null  = " + (starterPack == null));

        debugLog("return false");
        return false;
    }

    public final void removeListener(Resettable listener) {
        listeners.remove(listener);
    }

    /**
     * If no starter pack is known yet, rebuilds the list so that the table can supply one.
     * getDiapItems calls back here only once it holds a pack, so the two methods never call each
     * other in a loop.
     */
    public final void showStarterPack() {
        if (debugEnabled) {
            StackTraceElement[] els = Thread.currentThread().getStackTrace();
            debugLog("call ShowStarterPack < " + els[2].getMethodName() + " < " + els[3].getMethodName() + " < " + els[4].getMethodName());
        }

        if (debugEnabled) {
            StackTraceElement[] es = Thread.currentThread().getStackTrace();
            debugLog("call EnableIAPStarterPack < " + es[2].getMethodName() + " < " + es[3].getMethodName() + " < " + es[4].getMethodName());
        }

        starterPackEnabled = true;
        if (starterPack == null) {
            getDiapItems();
        }
        if (starterPack != null) {
        }
    }

    public final void disableStarterPack() {
        if (debugEnabled) {
            StackTraceElement[] els = Thread.currentThread().getStackTrace();
            debugLog("call DisableIAPStarterPack < " + els[2].getMethodName() + " < " + els[3].getMethodName() + " < " + els[4].getMethodName());
        }

        starterPackEnabled = false;
    }

    /**
     * Skipped while busy. The bridge language is set from the current text language before the
     * fetch, and the busy flag set at the end blocks further feed requests until setBusy(false).
     */
    public final void requestFeed() {

        if (pending) {
            return;
        }

        if (debugEnabled) {
            StackTraceElement[] els = Thread.currentThread().getStackTrace();
            debugLog("call GetFeed < " + els[2].getMethodName() + " < " + els[3].getMethodName() + " < " + els[4].getMethodName());
        }
        feedRetries = 0;
        feedPending = false;
        GLLib.log("get feed ******************************************");
        IapBridge.setLanguage(GeomUtil.getLocaleLabel(TextManager.getCurrentLang()));

        IapBridge.allowFeedReload();
        IapBridge.fetchFeed();
        System.currentTimeMillis();

        setBusy(true);
    }

    /**
     * Walks the list from last to first, so a listener that removes itself during reset does not
     * make the loop skip another.
     */
    public final void notifyStartPurchase() {
        debugLog("NotifyOnStartPurchase");
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).reset();
        }
    }

    public void notifyFeedFailed() {
        debugLog("NotifyOnFailFeed");
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i);
        }
    }

    /**
     * A negative bridge countdown clears every pending flag, requests a new feed if any flag was
     * set, and returns 0; otherwise the countdown is returned unchanged.
     */
    public final long getPendingFeedTime() {
        long pendingTime = IapBridge.getPromoCountdownTime();
        if (pendingTime < 0) {
            if (cashPending || otherPending || starterPending) {
                cashPending = otherPending = starterPending = false;
                requestFeed();
            }
            return 0;
        }
        return pendingTime;
    }

    /**
     * Rebuilds diapList from the four rows of table 55; column 0 of each row gives the item type
     * that the bridge is probed for.
     */
    public final ArrayList<PromoItem> getDiapItems() {
        if (debugEnabled) {
            StackTraceElement[] els = Thread.currentThread().getStackTrace();
            debugLog("call GetDIAPItems < " + els[2].getMethodName() + " < " + els[3].getMethodName() + " < " + els[4].getMethodName());
        }

        loadDiapIds();
        ArrayList<PromoItem> itemList = new ArrayList<PromoItem>();
        // index carries over between rows, so each row starts probing where the previous row found
        // its item. For example, row 0 finds an item at 2 and row 1 tries 2 first. A miss at index
        // 5 gives up on the row and resets index to 0.
        for (int i = 0, index = 0; i < 4; i++) {
            String type = OdsTables.getStringValue(55, 0, i);
            PromoItem item = null;

            while (item == null) {
                if ((item = buildItem(index, type, null)) == null) {
                    if (index >= 5) {
                        index = 0;
                        break;
                    } else {
                        ++index;
                    }
                }
            }

            if (item != null) {
                item.index = i;

                // A positive value in column 18 marks the row as the starter pack, and a later
                // such row replaces an earlier one.
                if (OdsTables.getIntValue(55, 18, i) > 0) {
                    debugLog("set m_starterPack");
                    starterPack = item;
                    checkStarterPackRestore();
                }

                markPending(item);
                itemList.add(item);
            }
        }

        // Sorted by effective price, cheapest first; item.index still holds each item's table row.
        Collections.sort(itemList);
        this.diapList = itemList;
        debugLog("GetDIAPItems m_diapList size = " + itemList.size());

        // The list is cleared in place, so diapList, which refers to the same list, ends up empty
        // as well.
        if (GeomUtil.isGooglePlayShop() && !GLLib.isOnline()) {
            itemList.clear();
            showErrorPopup(8248, -6);

        } else if (itemList.isEmpty()) {
            if (IapMenuLayer.getInstance().running) {
                showErrorPopup(8249, -7);
                notifyFeedFailed();
            }
        } else if (itemList.size() == 1 && itemList.get(0) == starterPack) {
            debugLog("GetDIAPItems m_starterPack only!");
            if (IapMenuLayer.getInstance().running) {
                showErrorPopup(8249, -7);
            }
        } else if (GeomUtil.isGooglePlayShop() && !GLLib.isOnline()) {
            showErrorPopup(8248, -6);
        }

        // Refreshing the countdown may clear the pending flags and request a new feed.
        if (otherPending || starterPending) {
            getPendingFeedTime();
        }

        if (starterPack != null && starterPackEnabled) {
            showStarterPack();
        }

        return diapList;
    }

    /**
     * Writes only while debugEnabled, which starts true.
     */
    public final void debugLog(String string) {
        if (debugEnabled) {
            String line = "KelDebug: " + string;
            GLLib.log(line);
        }
    }

    /**
     * Records whether a feed or a purchase is in progress; requestFeed reads this flag.
     */
    private void setBusy(boolean busy) {
        if (debugEnabled) {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            debugLog("call SetBusy = true < " + ste[2].getMethodName() + " < " + ste[3].getMethodName() + " < " + ste[4].getMethodName());
        }
        this.pending = busy;
        if (!this.pending) {
            System.currentTimeMillis();
        }
    }

    public static PromoManager getInstance() {
        if (instance == null) {
            instance = new PromoManager();
        }
        return instance;
    }

    /**
     * The item is stored before the request goes out, so checkPurchase can match the store's
     * answer against it. A second call before that answer replaces the stored item.
     */
    public final void purchase(PromoItem item) {
        setBusy(true);
        requestedItem = item;
        String str1 = "DanaDebug:IAP:billing type: " + IapBridge.getBillingType(item.itemId, item.type);
        GLLib.log(str1);
        String str = "DanaDebug:IAP:billing type: " + item.itemId + "; Type = " + item.type;
        GLLib.log(str);
        IapBridge.sendRequest(item.itemId, item.type);
        notifyStartPurchase();
    }

    /**
     * Polled while the loading screen waits for the store. Only the store's answer credits a
     * purchase: while it names no purchased package, nothing is granted and the purchase stays
     * pending. A bought "Cash" item gives its diamonds; any other item is marked enabled, and the
     * starter pack is shown again so that PurchaseScreen grants its rewards.
     */
    public final void checkPurchase() {
        // Both the package id and the type must match the stored item; anything else leaves the
        // purchase pending.
        PromoItem item = requestedItem;
        if (item == null || IapBridge.getPurchasedPackageId() != item.itemId
                || !item.type.equals(IapBridge.getPurchasedPackageType())) {
            return;
        }
        // Cleared first, so a later poll finds nothing and cannot grant the same purchase twice.
        requestedItem = null;
        IapBridge.reset();
        setBusy(false);
        IapLoadingScreen.getIapLoadingScreen().resume();
        if (item.type.equals(type_cash)) {
            // The amount is narrowed to int before it is credited to resource 4, and the upgrade
            // menu is told about the same slot.
            Resources2.applyResourceGain(4, (int) item.amount);
            UpgradeMenu2.getInstance().onItemChanged(4);
            showSuccessMessage(item.priceText);
        } else {
            item.enabled = true;
            if (item == starterPack) {
                PurchaseScreen.getInstance().onBack();
            }
        }
        // Called with 0 after either kind of grant.
        SaveManager.markDirty(0);
    }

    /**
     * Leaves requestedItem and the busy flag as they are; only the bridge and the listeners are
     * touched.
     */
    public final void resetPurchase() {
        IapBridge.redeem();
        notifyStartPurchase();
    }

    public boolean debugEnabled = true;

    /**
     * Reads column 0 of rows 0 to 3 only once; later calls keep the cached list, so changes to the
     * table after the first load are not seen.
     */
    public void loadDiapIds() {

        if (diapIds == null) {

            diapIds = new ArrayList<String>();
            for (int i = 0; i < 4; i++) {
                String str = OdsTables.getStringValue(55, 0, i);
                diapIds.add(str);
            }
        }
    }

    /**
     * Returns, in input order, the items whose amount cast to int is at least minAmount; if none
     * qualify, it returns a list with just the largest item. An empty input comes back as is. With
     * amounts 50, 200 and 120, minAmount 100 gives [200, 120] and minAmount 500 gives [200].
     */
    public static ArrayList<PromoItem> filterByAmount(ArrayList<PromoItem> items, int minAmount) {
        if (items.size() > 0) {
            new ArrayList<PromoItem>();

            int best = 0;
            // The strict comparison keeps the first item on ties for the largest amount.
            for (int i = 0; i < items.size(); i++) {
                if ((int) items.get(i).amount > items.get(best).amount) {
                    best = i;
                }
            }

            int n = 0;
            for (int i = 0; i < items.size(); i++) {
                if ((int) items.get(i).amount >= minAmount) {
                    n++;
                }
            }

            ArrayList<PromoItem> result = new ArrayList<PromoItem>();
            if (n > 0) {
                for (int i = 0; i < items.size(); i++) {
                    if ((int) items.get(i).amount >= minAmount) {
                        result.add(items.get(i));
                    }
                }
            } else {
                result.add(items.get(best));
            }
            items = result;
        }
        return items;
    }

}
