// Stand-in for the publisher's billing library (store catalogue, purchases, receipts,
// verification). It is not a store and takes no money: its catalogue is empty until a test adds
// items, and every purchase request stays unpaid. Only a test's own call to setPurchased marks a
// purchase as made.
package com.solsatra.android2d.iap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class IAPLib {
    private static final class Item {
        final String type;
        final String name;
        final float price;
        final long amount;

        Item(String type, String name, float price, long amount) {
            this.type = type;
            this.name = name;
            this.price = price;
            this.amount = amount;
        }
    }

    private static final List<Item> catalogue = new ArrayList<Item>();
    private static boolean feedLoaded;
    private static boolean feedReloadAllowed = true;
    private static String language = "EN";
    private static int purchasedIndex = -1;
    private static String purchasedType = null;
    private static String transactionId = null;
    private static final List<String> receipts = new ArrayList<String>();

    private IAPLib() {
    }

    /** Test only: puts an item of the given type in the catalogue. */
    public static synchronized void addItem(String type, String name, float price, long amount) {
        catalogue.add(new Item(type, name, price, amount));
    }

    /** Test only: the item at pricePoint of type is bought, as if the store had been paid. */
    public static synchronized void setPurchased(int pricePoint, String type) {
        if (item(pricePoint, type) == null) {
            return;
        }
        purchasedIndex = pricePoint;
        purchasedType = type;
        transactionId = "standin-" + (receipts.size() + 1);
        receipts.add(type + ":" + pricePoint + ":" + transactionId);
    }

    private static Item item(int pricePoint, String type) {
        int index = 0;
        for (Item item : catalogue) {
            if (item.type.equals(type)) {
                if (index == pricePoint) {
                    return item;
                }
                index++;
            }
        }
        return null;
    }

    public static synchronized void GetFeed() {
        if (feedReloadAllowed) {
            feedLoaded = true;
            feedReloadAllowed = false;
        }
    }

    public static synchronized void AllowLoadFeedAgain() {
        feedReloadAllowed = true;
    }

    public static synchronized void setLanguage(String lang) {
        language = lang;
    }

    public static synchronized int GetItemNumber(String type) {
        if (!feedLoaded) {
            return 0;
        }
        int count = 0;
        for (Item item : catalogue) {
            if (item.type.equals(type)) {
                count++;
            }
        }
        return count;
    }

    /** No item is hidden in the stand-in's catalogue. */
    public static int GetHiddenItemNumber(String type) {
        return 0;
    }

    /** A purchase request is accepted but never paid. */
    public static synchronized void SendRequest(int pricePoint, String type, long extra) {
        transactionId = null;
    }

    /** Verification needs a paid purchase of that item type. */
    public static synchronized boolean NewVerifyRequest(String type) {
        return type != null && type.equals(purchasedType);
    }

    /** There is no code server: no code redeems anything, the last purchase is cleared. */
    public static synchronized void redeemCode() {
        reset();
    }

    public static synchronized void reset() {
        purchasedIndex = -1;
        purchasedType = null;
    }

    public static synchronized int GetPackageIDPurchased() {
        return purchasedIndex;
    }

    public static synchronized int GetPackageIDPurchasedNTier() {
        return purchasedIndex;
    }

    public static synchronized String GetPackageTypePurchased() {
        return purchasedType;
    }

    public static synchronized String GetTransactionID() {
        return transactionId;
    }

    public static synchronized float GetLastPriceValuePurchased() {
        Item item = purchasedType == null ? null : item(purchasedIndex, purchasedType);
        return item == null ? 0f : item.price;
    }

    public static synchronized String GetPurchaseReceipts() {
        return String.join(";", receipts);
    }

    public static synchronized String GetPurchaseReceipt(String type) {
        for (int i = receipts.size() - 1; i >= 0; i--) {
            if (receipts.get(i).startsWith(type + ":")) {
                return receipts.get(i);
            }
        }
        return null;
    }

    public static synchronized String GetProfilesStatus() {
        return feedLoaded ? "loaded" : "not loaded";
    }

    public static String GetTermsAndConditions() {
        return "";
    }

    public static String GetCountryISO() {
        return Locale.getDefault().getCountry();
    }

    public static String getLastCurrencyISOCode() {
        return "USD";
    }

    /** The stand-in runs no promotion. */
    public static String GetPromoDescription() {
        return "";
    }

    public static String GetPromoEndTime() {
        return "";
    }

    public static long UpdatePromoCountDownTime() {
        return 0L;
    }

    public static int GetPricePoint(int pricePoint, String type) {
        return pricePoint;
    }

    public static synchronized String GetItemName(int pricePoint, String type) {
        Item item = item(pricePoint, type);
        return item == null ? null : item.name;
    }

    public static synchronized String GetPrice(int pricePoint, String type) {
        Item item = item(pricePoint, type);
        return item == null ? null : String.format(Locale.US, "$%.2f", item.price);
    }

    public static synchronized float GetPriceValue(int pricePoint, String type) {
        Item item = item(pricePoint, type);
        return item == null ? 0f : item.price;
    }

    public static synchronized long getVirtualCurrency(int pricePoint, String type) {
        Item item = item(pricePoint, type);
        return item == null ? 0L : item.amount;
    }

    public static synchronized String GetBillingType(int pricePoint, String type) {
        return item(pricePoint, type) == null ? null : "standin";
    }

    public static synchronized String GetItemContentID(int pricePoint, String type) {
        return item(pricePoint, type) == null ? null : type + "_" + pricePoint;
    }

    public static synchronized String GetItemTrackingUID(int pricePoint, String type) {
        return item(pricePoint, type) == null ? null : type + "_" + pricePoint;
    }

    public static String getFlowText(int pricePoint, String type, int flowType) {
        return "";
    }

    /** Without a promotion there is no old price or discount. */
    public static String GetPromoOldPrice(int pricePoint, String type) {
        return null;
    }

    public static float GetPromoOldPriceValue(int pricePoint, String type) {
        return 0f;
    }

    public static long getOldVirtualCurrency(int pricePoint, String type) {
        return 0L;
    }

    public static int GetPromoEffectiveDiscount(int pricePoint, String type) {
        return 0;
    }

    public static int GetPromoEffectiveDiscountPrice(int pricePoint, String type) {
        return 0;
    }

    public static int GetPromoEffectiveDiscountAmount(int pricePoint, String type) {
        return 0;
    }
}
