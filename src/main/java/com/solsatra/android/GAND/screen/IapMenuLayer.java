/*
 * Runs the in-game purchase shop screen with two tabs: tab 0 lists cash packs read from the store
 * bridge and tab 1 lists bundles from PromoManager. openShop and onBack request the promo feed,
 * register the screen as a promo listener and call initItems, which loads the tab's items through
 * loadItems, narrows them to a required amount when one is set, and places one card per shown item
 * in scroll child 0. The fields currentTab, requiredAmount, adOffer and adLoading are shared
 * state: fromJson updates the ad offer, onHit switches tabs or clears the amount filter and
 * rebuilds, and resume closes the screen and hands control back to the city HUD underneath. update
 * refreshes the balance and the pending-feed countdown every frame.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.friends.SocialBridge;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.iap.IapBridge;
import com.solsatra.sdk.ads.AdsManager;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.iap.PromoItem;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.listener.Resettable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class IapMenuLayer extends SoundControlPanel implements Resettable {
    /**
     * 0 selects the cash tab and 1 the bundles tab; getHelpText maps every nonzero value to the
     * bundles name, while initItems and update treat other values as neither tab.
     */
    public int currentTab;
    /**
     * Set only by reset within this class; while true, every card built by initItems gets
     * hideDetails, which puts its buy button in the alternate state.
     */
    private boolean itemsLocked = false;
    private boolean itemsInitialized = false;
    /**
     * Horizontal position of the next card; initItems resets it to 0 and adds 300 after each card
     * it places.
     */
    private int nextItemX = 0;
    /**
     * Amount the shop was opened for. When nonzero, loadItems filters the items by it and
     * initItems hides the tabs and shows label 6 and button 5; openShop sets it, and button 5,
     * button 11 and resume clear it.
     */
    private int requiredAmount = 0;
    /**
     * adLoading is true while this screen's ad location reports state 1, and adOffer holds the
     * state 2 event until button 2 plays the ad; together they decide whether the ad controls
     * show.
     */
    private boolean adLoading = false;
    private JSONObject adOffer = null;

    public IapMenuLayer(int id, short[][] data) {
        super(id, data);
        setEffects(-1, 75);
        markLoading();
    }

    /**
     * Styles the current tab's button and label with sprite index 567, unselected, and spacing 9;
     * setupSecondTab gives the other tab 568, selected, and spacing 2.
     */
    private void setupFirstTab(int buttonId, int labelId) {
        getLabel(labelId).setSpacing(9);
        getButton(buttonId).setPrimaryIndex(567);
        getButton(buttonId).setSelected(false);
    }

    private void setupSecondTab(int buttonId, int labelId) {
        getLabel(labelId).setSpacing(2);
        getButton(buttonId).setPrimaryIndex(568);
        getButton(buttonId).setSelected(true);
    }

    /**
     * Returns the tab's items, or null for an unknown tab or when loading throws. Tab 0 rebuilds
     * PromoManager.allItems from the store's Cash entries, while tab 1 takes the bundle list as it
     * is. A nonzero requiredAmount then runs the list through filterByAmount; if that throws, the
     * unfiltered list is returned.
     */
    private ArrayList<PromoItem> loadItems(int tab) {
        ArrayList<PromoItem> items;
        int i = 0;
        switch (tab) {
            case 0:
                try {
                    PromoManager instance = PromoManager.getInstance();
                    if (instance.debugEnabled) {
                        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                        instance.debugLog("call GetListIAPItems < " + stackTrace[2].getMethodName() + " < " + stackTrace[3].getMethodName() + " < " + stackTrace[4].getMethodName());
                    }
                    int itemNumber = IapBridge.getItemNumber("Cash");
                    GLLib.log("KaiDebug: IAP Items:" + itemNumber);
                    instance.debugLog("GetListIAPItems item number = " + itemNumber);
                    // With the Google Play shop in use but the store unavailable, the count is
                    // forced to 0, so nothing is built and popup 8248 appears; a real count of 0
                    // shows popup 8249 instead.
                    if (GeomUtil.isGooglePlayShop() && !GLLib.isStoreAvailable()) {
                        itemNumber = 0;
                    }
                    if (itemNumber == 0) {
                        GLLib.log("KaiDebug: hidden items:" + IapBridge.getHiddenCashCount());
                        // allItems becomes an empty list, and that empty list is what the method
                        // returns.
                        instance.allItems = new ArrayList<>();
                        if (GeomUtil.isGooglePlayShop() && !GLLib.isStoreAvailable()) {
                            instance.showErrorPopup(8248, -6);
                        } else {
                            instance.showErrorPopup(8249, -7);
                        }
                        instance.notifyFeedFailed();
                    } else {
                        // Here items exist but the store is unavailable: popup 8248 is still shown
                        // and the items are still built.
                        if (GeomUtil.isGooglePlayShop() && !GLLib.isStoreAvailable()) {
                            instance.showErrorPopup(8248, -6);
                        }
                        ArrayList<PromoItem> builtItems = new ArrayList<>();
                        GLLib.log("KaiDebug: IAP Profile:" + IapBridge.getProfilesStatus());
                        ArrayList sortedItems = new ArrayList<>();
                        // Ends up holding the first non-null built item, which every later
                        // buildItem call receives; a null first build leaves it open for the next
                        // one.
                        PromoItem promoItem = null;
                        while (i < itemNumber) {
                            PromoItem buildItem = PromoManager.buildItem(i, "Cash", promoItem);
                            GLLib.log("KaiDebug: IAP Items:" + buildItem);
                            if (promoItem == null) {
                                promoItem = buildItem;
                            }
                            if (buildItem != null) {
                                // Each built item is marked pending and kept in two lists:
                                // builtItems in build order, and sortedItems for the flagging
                                // pass.
                                instance.markPending(buildItem);
                                sortedItems.add(buildItem);
                                builtItems.add(buildItem);
                            }
                            i++;
                        }
                        // sortedItems holds the same objects as builtItems, so flags set after
                        // sorting also appear in allItems, which keeps build order. Example: five
                        // sorted items flag index 2 hidden and index 4 selected. A single item
                        // gets no flag. When every build returned null, get throws and the catch
                        // returns null.
                        Collections.sort(sortedItems);
                        // After sorting, the middle item and the last item get flagged
                        itemNumber = sortedItems.size();
                        if (itemNumber != 1) {
                            ((PromoItem) sortedItems.get((itemNumber - 1) / 2)).hidden = true;
                            ((PromoItem) sortedItems.get(itemNumber - 1)).selected = true;
                        }
                        if (builtItems.size() > 0) {
                            instance.allItems = builtItems;
                        }
                        if (instance.cashPending) {
                            instance.getPendingFeedTime();
                        }
                    }
                    items = instance.allItems;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            // Bundles come straight from PromoManager, with no popups, sorting or flags.
            case 1:
                try {
                    items = PromoManager.getInstance().getDiapItems();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            default:
                items = null;
                break;
        }
        try {
            if (this.requiredAmount != 0) {
                PromoManager.getInstance();
                items = PromoManager.filterByAmount(items, this.requiredAmount);
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Looks up screen 35 in ScreenManager and casts it to this type.
     */
    public static IapMenuLayer getInstance() {
        return (IapMenuLayer) ScreenManager.getScreen(35);
    }

    /**
     * Rebuilds the whole view for currentTab. It first installs an empty container so old cards
     * vanish, resets control visibility to the tabbed layout, writes the resource 4 balance into
     * label 13, styles the tabs and ad controls, and then builds a card per item. When loading
     * yields nothing, the empty container stays; only tab 0 with a required amount switches to the
     * amount-filter controls.
     */
    private void initItems() {
        int k;
        ScrollContainer scrollView = getScrollChild(0);
        LinearLayout scrollableContainer = new LinearLayout(0);
        scrollView.setPageContent(1, scrollableContainer);
        scrollView.setSpacing(scrollableContainer.getWidth(), scrollableContainer.getHeight());
        scrollView.computeBounds();
        getLabel(6).setActive(false);
        getButton(9).setActive(true);
        getButton(8).setActive(true);
        getLabel(15).setActive(true);
        getLabel(16).setActive(true);
        getButton(1).setActive(false);
        getLabel(17).setActive(false);
        getButton(5).setActive(false);
        // update overwrites this label 13 text every frame with UpgradeMenu2's label 18.
        MessageBuilder messageBuilder = TextManager.getTextHolder(16800).appendNumber(Resources2.getResourceAmount(4), 1);
        ArrayList<TextArg> parts = messageBuilder.parts;
        String text = messageBuilder.build();
        getLabel(13).setItemsAndText(16800, parts, text);
        switch (this.currentTab) {
            case 0:
                // Button 9 with label 16 belongs to tab 0 and button 8 with label 15 to tab 1, as
                // onHit shows; the current tab always gets the first style.
                setupFirstTab(9, 16);
                setupSecondTab(8, 15);
                break;
            case 1:
                setupFirstTab(8, 15);
                setupSecondTab(9, 16);
                break;
            default:
                break;
        }
        refreshBundleButtons();
        this.itemsInitialized = false;
        int tab = this.currentTab;
        PromoManager.getInstance().debugLog("GUILayer_IAPMenu->InitItems");
        if (this.itemsInitialized) {
            PromoManager.getInstance().debugLog("GUILayer_IAPMenu->InitItems inited");
        } else {
            this.nextItemX = 0;
            ScrollContainer scrollView2 = getScrollChild(0);
            LinearLayout mainContainer = new LinearLayout(0);
            ArrayList items = loadItems(tab);
            if (items == null || items.size() == 0) {
                // An amount filter that leaves no items hides both tabs and shows label 6 with
                // button 5, which clears requiredAmount and rebuilds.
                if (tab == 0 && this.requiredAmount != 0) {
                    refreshCashButton();
                    getLabel(6).setActive(true);
                    getButton(5).setActive(true);
                    getButton(9).setActive(false);
                    getLabel(15).setActive(false);
                    getButton(8).setActive(false);
                    getLabel(16).setActive(false);
                }
            } else {
                if (tab == 0) {
                    for (k = 0; items != null && k < items.size(); k++) {
                        if (items.get(k) != null) {
                            PromoItem promoItem = (PromoItem) items.get(k);
                            // setHighlighted on the screen-34 template returns a new
                            // ShopItemLayer, so each card is a separate object. Offer badges are
                            // allowed only when no amount filter is set and no cash feed is
                            // pending.
                            ShopItemLayer card = (ShopItemLayer) ShopItemLayer.getInstance().setHighlighted(false);
                            card.bind(this.nextItemX, scrollView2, promoItem, this.requiredAmount <= 0 && !PromoManager.getInstance().cashPending);
                            this.nextItemX += 300;
                            if (this.itemsLocked) {
                                card.hideDetails();
                            }
                            mainContainer.addChild(card);
                        }
                    }
                    refreshCashButton();
                    if (this.requiredAmount != 0) {
                        getLabel(6).setActive(true);
                        getButton(5).setActive(true);
                        getButton(9).setActive(false);
                        getLabel(15).setActive(false);
                        getButton(8).setActive(false);
                        getLabel(16).setActive(false);
                    }
                } else if (tab == 1) {
                    for (k = 0; items != null && k < items.size(); k++) {
                        // A bundle is shown only when OdsTables.getIntValue(55, 18, index) for its
                        // index is zero or less. Bundle cards are added as PromoManager listeners,
                        // cash cards are not.
                        if (items.get(k) != null && OdsTables.getIntValue(55, 18, ((PromoItem) items.get(k)).index) <= 0) {
                            PurchaseItemPanel bundleCard = (PurchaseItemPanel) PurchaseItemPanel.obtain().setHighlighted(true);
                            PromoManager.getInstance().addListener(bundleCard);
                            bundleCard.bind(this.nextItemX, scrollView2, (PromoItem) items.get(k), false);
                            if (this.itemsLocked) {
                                bundleCard.hideDetails();
                            }
                            this.nextItemX += 300;
                            mainContainer.addChild(bundleCard);
                        }
                    }
                }
                // The terms button and label 17 show only when the bridge returns non-empty terms
                // text.
                if (!(IapBridge.getTermsAndConditions() == null || IapBridge.getTermsAndConditions().equals(""))) {
                    getButton(1).setActive(true);
                    getLabel(17).setActive(true);
                }
                scrollView2.setItemWidth(GLLib.getScreenWidth());
                // k is how far the cards overflow the screen. When they fit, the offset is half of
                // the spare width minus fontSize, since the shift binds after the subtraction: a
                // 1280-wide screen, 600 of content and a fontSize of 20 give k = -680 and an
                // offset of (680 - 20) >> 1 = 330. Overflowing content gets -1.
                k = mainContainer.getWidth() - GLLib.getScreenWidth();
                if (k < 0) {
                    scrollView2.setOffsetX((-k) - GameConfig.fontSize >> 1);
                } else {
                    scrollView2.setOffsetX(-1);
                }
                // The filled container replaces the empty one, and the scroll bounds are
                // recomputed from its size.
                scrollView2.setPageContent(1, mainContainer);
                scrollView2.setSpacing(mainContainer.getWidth(), mainContainer.getHeight());
                scrollView2.computeBounds();
                this.itemsInitialized = true;
            }
        }
        // Label 17 takes the store's flow text 0 or falls back to text 8199. Flow text 5, when
        // present, also turns on label 10, which nothing in this method hides again.
        String flowText = IapBridge.getFlowText(0, "Cash", 0);
        if (flowText == null || flowText.isEmpty()) {
            getLabel(17).setIndexText(8199);
        } else {
            getLabel(17).setText(flowText);
        }
        flowText = IapBridge.getFlowText(0, "Cash", 5);
        if (!(flowText == null || flowText.isEmpty())) {
            getLabel(10).setText(flowText);
            getLabel(10).setActive(true);
        }
    }

    /**
     * The ad sprite 3, label 4 and button 2 show only on tab 0 while an offer is held or loading;
     * button 2 is selected while loading.
     */
    private void refreshBundleButtons() {
        boolean visible;
        AnimatedSprite adSprite = getSprite(3);
        TextLabel adLabel = getLabel(4);
        TextItemSprite adButton = getButton(2);
        if (this.currentTab != 0 || (this.adOffer == null && !this.adLoading)) {
            visible = false;
        } else {
            visible = true;
        }
        adSprite.setActive(visible);
        adLabel.setActive(visible);
        adButton.setActive(visible);
        adButton.setSelected(this.adLoading);
    }

    /**
     * Writes the required amount into label 6 through text 8297, or hides label 6 when there is
     * none. It never makes label 6 visible; the callers do that.
     */
    private void refreshCashButton() {
        if (this.requiredAmount != 0) {
            MessageBuilder messageBuilder = TextManager.getTextHolder(8297).appendNumber(this.requiredAmount, 1);
            ArrayList<TextArg> parts = messageBuilder.parts;
            String text = messageBuilder.build();
            getLabel(6).setItemsAndText(8297, parts, text);
            return;
        }
        getLabel(6).setActive(false);
    }

    /**
     * Handles an ad status event only when ads_location ends with the current tab's help text,
     * e.g. a location ending in iap_shop while on tab 0. Both ad fields are cleared first, so
     * state 2 keeps the event as the offer, state 1 marks loading, and any other state leaves
     * neither.
     */
    @Override
    public final void fromJson(JSONObject event, int state) {
        String location = event.optString("ads_location");
        if (location != null && location.endsWith(getHelpText())) {
            this.adOffer = null;
            this.adLoading = false;
            if (state == 2) {
                this.adOffer = event;
            } else if (state == 1) {
                this.adLoading = true;
            }
            refreshBundleButtons();
        }
    }

    /**
     * Closes the shop, which its debug log records as Hide. It turns off promo popups, resets the
     * tab and required amount, resumes AccidentManager with 3, and calls onBack on UpgradeMenu2
     * and then on MainMenu or VisitFriendHud before LayerManager makes its layers visible again.
     */
    @Override
    public final void resume() {
        boolean atHome = true;
        if (PromoManager.getInstance().debugEnabled) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            PromoManager.getInstance().debugLog("GUILayer_IAPMenu Hide < " + stackTrace[2].getMethodName() + " < " + stackTrace[3].getMethodName() + " < " + stackTrace[3].getMethodName() + " < " + stackTrace[4].getMethodName() + " < " + stackTrace[5].getMethodName());
        }
        PromoManager.getInstance().popupEnabled = false;
        super.resume();
        SocialBridge.hidePlusOneButton();
        this.currentTab = 0;
        AccidentManager instance = AccidentManager.getInstance();
        instance.resumeBy(3);
        instance.setActive(true);
        this.requiredAmount = 0;
        UpgradeMenu2.getInstance().onBack();
        CityManager cities = CityManager.getInstance();
        // atHome is true when the home city is the one shown. The main menu is restored only outside
        // edit mode.
        if (cities.homeCity != cities.currentCity) {
            atHome = false;
        }
        if (atHome) {
            if (!CityManager.getInstance().homeCity.paused) {
                MainMenu.getInstance().onBack();
            }
        } else {
            // Away from the home city, VisitFriendHud gets onBack whatever the pause state.
            VisitFriendHud.getInstance().onBack();
        }
        LayerManager.getInstance().resumeVisible();
    }

    /**
     * Button ids: 1 shows the terms, 2 handles the ad, 5 clears the amount filter, 8 and 9 switch
     * tabs, and 11 closes the shop.
     */
    @Override
    public final void onHit(int id) {
        switch (id) {
            case 1:
                // The terms go into a copy of the text popup, sized by the scroll's data[7]. That
                // copy becomes the content of ButtonWidget's scroll child 3 after its handle loses
                // focus, and the scroll bounds are then recomputed.
                String termsAndConditions = IapBridge.getTermsAndConditions();
                ButtonWidget.getInstance().onBack();
                ButtonWidget instance = ButtonWidget.getInstance();
                ScrollContainer scroll = instance.getScrollChild(3);
                instance.handle.onFocusLost();
                TextPopupScreen duplicate = TextPopupScreen.getInstance().duplicate(true);
                duplicate.showText(termsAndConditions, scroll.data[7]);
                instance.handle.addChild(duplicate);
                scroll.setPageContent(1, instance.handle);
                scroll.setSpacing(instance.handle.getWidth(), instance.handle.getHeight());
                scroll.computeBounds();
                GLLib.log("KaiDebug:IAP:termsnconditions: " + termsAndConditions);
                return;
            case 2:
                // A held offer plays the full-screen ad for its location and is then used up.
                // While an ad is only loading, item dialog 8303 appears instead; with neither, the
                // press does nothing.
                if (this.adOffer != null) {
                    AdsRewardManager.getInstance();
                    JSONObject offer = this.adOffer;
                    AdsManager.showFullScreenAd(offer.optString("ads_location"));
                    this.adOffer = null;
                    this.adLoading = false;
                    refreshBundleButtons();
                    return;
                } else if (this.adLoading) {
                    ItemDialog dialog = ItemDialog.withItemId(8303);
                    dialog.onBack();
                    dialog.panel = null;
                    return;
                } else {
                    return;
                }
            case 5:
                // Clearing the amount filter and rebuilding lists every item again.
                this.requiredAmount = 0;
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                initItems();
                return;
            case 8:
                // currentTab changes before initItems and changeSection, so both use the new tab
                // and its name.
                this.currentTab = 1;
                initItems();
                PointcutsManager.getInstance().changeSection(getHelpText());
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 9:
                this.currentTab = 0;
                initItems();
                PointcutsManager.getInstance().changeSection(getHelpText());
                SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
                return;
            case 11:
                this.requiredAmount = 0;
                resume();
                return;
            default:
                return;
        }
    }

    /**
     * Opens the cash tab for a needed amount. A positive amount reports a shortage of resource 4
     * by its lowercased name. Any nonzero amount, negative too, turns on the amount filter, and 0
     * opens the shop unfiltered.
     */
    public final void openShop(int amount) {
        if (amount > 0) {
            PointcutsManager.getInstance().notEnoughResources(Resources2.getResourceName(4).toLowerCase());
        }
        this.requiredAmount = amount;
        this.currentTab = 0;
        onBack();
    }

    /**
     * Opens the shop on currentTab with the store's feed, and waits on the purchases started in it.
     */
    @Override
    public final void onBack() {
        if (PromoManager.getInstance().debugEnabled) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            PromoManager.getInstance().debugLog("GUILayer_IAPMenu Show < " + stackTrace[2].getMethodName() + " < " + stackTrace[3].getMethodName() + " < " + stackTrace[3].getMethodName() + " < " + stackTrace[4].getMethodName() + " < " + stackTrace[5].getMethodName());
        }
        // The feed request and listener registration come before initItems reads the item lists.
        PromoManager.getInstance().requestFeed();
        PromoManager.getInstance().addListener(this);
        super.onBack();
        initItems();
    }

    /**
     * Each frame, label 13 copies UpgradeMenu2's label 18. Sprite 18 and label 19 show a countdown
     * only while the current tab's pending flag and feedPending are both set; tab 0 uses animation
     * 455 and tab 1 uses 664. Label 19 gets onFocusLost whenever its text is wider than the
     * screen.
     */
    @Override
    public final void update(int delta, int parentX, int parentY) {
        boolean timerShown;
        int animId;
        super.update(delta, parentX, parentY);
        getLabel(13).setText(UpgradeMenu2.getInstance().getLabel(18).getText());
        PromoManager promos = PromoManager.getInstance();
        TextLabel label = getLabel(19);
        AnimatedSprite spr = getSprite(18);
        switch (this.currentTab) {
            case 0:
                timerShown = promos.cashPending && promos.feedPending;
                animId = 455;
                break;
            case 1:
                timerShown = promos.otherPending && promos.feedPending;
                animId = 664;
                break;
            default:
                timerShown = false;
                animId = 0;
                break;
        }
        spr.setActive(timerShown);
        spr.setAnimId(animId);
        label.setActive(timerShown);
        if (timerShown) {
            label.setText(TextManager.formatClock(promos.getPendingFeedTime()));
        }
        if (getLabel(19).textExtent > GLLib.getScreenWidth()) {
            getLabel(19).onFocusLost();
        }
    }

    /**
     * Reports the pointer as never outside, wherever it is.
     */
    @Override
    public final boolean isPointerOutside() {
        return false;
    }

    /**
     * The tab name serves as the ad location suffix in fromJson and as the section passed to
     * changeSection.
     */
    @Override
    protected final String getHelpText() {
        return this.currentTab == 0 ? "iap_shop" : "bundles_shop";
    }

    /**
     * Closes the shop through resume, then clears the panel of the obtained ItemDialog.
     */
    @Override
    public final void dismiss() {
        resume();
        ItemDialog.obtain().panel = null;
    }

    /**
     * Shows the IAP loading screen and sets itemsLocked, so cards built afterwards call
     * hideDetails.
     */
    @Override
    public final void reset() {
        IapLoadingScreen.getIapLoadingScreen().onBack();
        this.itemsLocked = true;
    }

    /**
     * setupCamera runs before the parent draws, and the parent's result is returned.
     */
    @Override
    public final boolean draw(float x, float y) {
        setupCamera();
        return super.draw(x, y);
    }
}
