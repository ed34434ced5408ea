/*
 * Exposes the in-app purchase library IAPLib through static methods that mostly forward a single
 * call each and return its result unchanged. Methods taking both a price point and an item id
 * first pass the price point through resolvePricePoint. As a result, the same arguments can reach
 * IAPLib differently depending on RenderConfig.useAccelerometer. That flag also chooses which
 * purchased-package-id call is made, so changing it changes both pricing lookups and package
 * lookups together.
 */
package com.solsatra.gllib.iap;

import com.solsatra.android2d.iap.IAPLib;
import com.solsatra.gllib.render.RenderConfig;

import java.util.Hashtable;

public final class IapBridge {
    private static Hashtable extraInfo = new Hashtable();
    
    public static void redeem() {
        IAPLib.redeemCode();
    }
    
    /**
     * With the flag off this calls GetPackageIDPurchased, and with it on the NTier variant. The
     * same flag makes resolvePricePoint remap price points, so the two choices always switch
     * together.
     */
    public static int getPurchasedPackageId() {
        return (!RenderConfig.useAccelerometer)
            ? IAPLib.GetPackageIDPurchased()
            : IAPLib.GetPackageIDPurchasedNTier();
    }
    
    public static String getPurchasedPackageType() {
        return IAPLib.GetPackageTypePurchased();
    }
    
    public static String getTermsAndConditions() {
        return IAPLib.GetTermsAndConditions();
    }
    
    public static void reset() {
        IAPLib.reset();
    }
    
    public static void fetchFeed() {
        IAPLib.GetFeed();
    }
    
    public static String getPromoDescription() {
        return IAPLib.GetPromoDescription();
    }
    
    public static String getPromoEndTime() {
        return IAPLib.GetPromoEndTime();
    }
    
    public static String getCountryIso() {
        return IAPLib.GetCountryISO();
    }
    
    public static long getPromoCountdownTime() {
        return IAPLib.UpdatePromoCountDownTime();
    }
    
    public static void allowFeedReload() {
        IAPLib.AllowLoadFeedAgain();
    }
    
    public static String getLastCurrencyIsoCode() {
        return IAPLib.getLastCurrencyISOCode();
    }
    
    public static float getLastPurchasedPrice() {
        return IAPLib.GetLastPriceValuePurchased();
    }
    
    public static String getTransactionId() {
        return IAPLib.GetTransactionID();
    }
    
    public static int getHiddenCashCount() {
        // Counts hidden items under the fixed key "Cash", the same key getCashOldPriceValue uses.
        return IAPLib.GetHiddenItemNumber("Cash");
    }
    
    public static String getPurchaseReceipts() {
        return IAPLib.GetPurchaseReceipts();
    }
    
    public static String getProfilesStatus() {
        return IAPLib.GetProfilesStatus();
    }
    
    /**
     * The pricePoint argument is overwritten and has no effect. With the flag off, 0 is passed;
     * with it on, whatever GetPricePoint(0, itemTmpId) returns is passed.
     */
    public static String getFlowText(int pricePoint, String itemTmpId, int flowType) {
        // The flow text is always resolved from price point 0
        pricePoint = IapBridge.resolvePricePoint(0, itemTmpId);
        return IAPLib.getFlowText(pricePoint, itemTmpId, flowType);
    }
    
    public static boolean startVerify(String itemTmpId) {
        return IAPLib.NewVerifyRequest(itemTmpId);
    }
    
    public static void setLanguage(String language) {
        IAPLib.setLanguage(language);
    }
    
    public static int getItemNumber(String itemTmpId) {
        return IAPLib.GetItemNumber(itemTmpId);
    }
    
    public static String getPurchaseReceipt(String itemTmpId) {
        return IAPLib.GetPurchaseReceipt(itemTmpId);
    }
    
    /**
     * The resolved price point is sent with a fixed 0L as the third argument.
     */
    public static void sendRequest(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        IAPLib.SendRequest(pricePoint, itemTmpId, 0L);
    }
    
    public static String getPrice(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPrice(pricePoint, itemTmpId);
    }
    
    public static String getBillingType(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetBillingType(pricePoint, itemTmpId);
    }
    
    /**
     * Current and old virtual currency resolve the same price point the same way, so for one item
     * both values refer to the same price point.
     */
    public static long getVirtualCurrency(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.getVirtualCurrency(pricePoint, itemTmpId);
    }
    
    /**
     * Delegates with item id "Cash", so the price point is resolved once, inside
     * getPromoOldPriceValue, and not here.
     */
    public static float getCashOldPriceValue(int pricePoint) {
        return IapBridge.getPromoOldPriceValue(pricePoint, "Cash");
    }
    
    public static long getOldVirtualCurrency(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.getOldVirtualCurrency(pricePoint, itemTmpId);
    }
    
    public static String getPromoOldPrice(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPromoOldPrice(pricePoint, itemTmpId);
    }
    
    public static float getPriceValue(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPriceValue(pricePoint, itemTmpId);
    }
    
    public static float getPromoOldPriceValue(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPromoOldPriceValue(pricePoint, itemTmpId);
    }
    
    /**
     * The three discount getters share the same resolution step and differ only in the IAPLib call
     * they make.
     */
    public static int getPromoEffectiveDiscount(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPromoEffectiveDiscount(pricePoint, itemTmpId);
    }
    
    public static int getPromoEffectiveDiscountPrice(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPromoEffectiveDiscountPrice(pricePoint, itemTmpId);
    }
    
    public static int getPromoEffectiveDiscountAmount(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetPromoEffectiveDiscountAmount(pricePoint, itemTmpId);
    }
    
    /**
     * Maps a caller's price point to the one sent to IAPLib. With RenderConfig.useAccelerometer
     * true, IAPLib.GetPricePoint decides, so price point 2 for an item becomes whatever that call
     * returns for (2, item); with it false, 2 passes through unchanged. Each method taking both a
     * price point and an item id calls this before forwarding, and getFlowText passes 0 in place
     * of its argument.
     */
    private static int resolvePricePoint(int pricePoint, String itemTmpId) {
        return (RenderConfig.useAccelerometer)
            ? IAPLib.GetPricePoint(pricePoint, itemTmpId)
            : pricePoint;
    }
    
    public static String getItemContentId(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetItemContentID(pricePoint, itemTmpId);
    }
    
    public static String getItemTrackingUid(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetItemTrackingUID(pricePoint, itemTmpId);
    }
    
    public static String getItemName(int pricePoint, String itemTmpId) {
        pricePoint = IapBridge.resolvePricePoint(pricePoint, itemTmpId);
        return IAPLib.GetItemName(pricePoint, itemTmpId);
    }
}
