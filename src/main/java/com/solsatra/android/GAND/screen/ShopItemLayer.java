/*
 * Builds and runs one card in the shop's scroll list for a single PromoItem. IapMenuLayer copies
 * the screen-34 template through setHighlighted and calls bind, which picks an icon, fills the
 * price, description, discount and old-price labels, and decides whether an offer badge shows.
 * Each frame, update ticks the card's TriggerZone at a position that follows the parent scroll and
 * sets the buy button back to selected whenever it is inactive. Pressing button 7 buys the bound
 * item through PromoManager.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.GLLib;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.iap.PromoItem;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.listener.Resettable;

import java.util.ArrayList;

public class ShopItemLayer extends GroupNode implements Resettable {
    /**
     * Scroll container holding this card; its scrollX feeds computeOffsetX.
     */
    protected ScrollContainer parentLayer;
    private PromoItem itemData;
    /**
     * Icon zone created in bind; it stays null until then, so update and draw skip it.
     */
    protected TriggerZone itemDisplay;

    public ShopItemLayer(int id, short[][] data) {
        super(id, data);
    }

    public ShopItemLayer(ShopItemLayer src, boolean deepClone) {
        super(src, deepClone);
    }

    /**
     * true selects button 7 and uses its normal image; false deselects it and switches to the
     * alternate image.
     */
    private void setBuyButtonState(boolean visible) {
        TextItemSprite button = getButton(7);
        button.setSelected(visible);
        button.setUseAltImage(!visible);
    }

    public static ShopItemLayer getInstance() {
        return (ShopItemLayer) ScreenManager.getScreen(34);
    }

    /**
     * isSelectedOrHidden gates the offer badge, which can show only for an item flagged hidden or
     * selected. Either discount display turns the badge off.
     */
    public void bind(int x, ScrollContainer widgetContainer, PromoItem promoItem, boolean isSelectedOrHidden) {
        TextLabel desc;
        boolean showOfferBadge = isSelectedOrHidden && (promoItem.hidden || promoItem.selected);
        this.parentLayer = widgetContainer;
        this.itemData = promoItem;
        // The icon frame depends on the trailing digit of the promo time tag
        int iconId = 420;
        if (this.itemData.promoTime != null) {
            String timeTag = this.itemData.promoTime.trim();
            // Example: a tag ending in 3 gives icon 423, one ending in 6 gives 432, and any other
            // ending gives 420.
            if (timeTag.endsWith("1")) {
                iconId = 421;
            } else if (timeTag.endsWith("2")) {
                iconId = 422;
            } else if (timeTag.endsWith("3")) {
                iconId = 423;
            } else if (timeTag.endsWith("4")) {
                iconId = 424;
            } else if (timeTag.endsWith("5")) {
                iconId = 425;
            } else if (timeTag.endsWith("6")) {
                iconId = 432;
            } else {
                iconId = 420;
            }
        }
        this.itemDisplay = new TriggerZone(x, iconId);
        getLabel(5).setText(promoItem.priceText);
        getSprite(6).setImageId(7);
        getSprite(6).setAnimId(iconId);
        this.itemDisplay.loadPoints();
        // The discount layout needs a nonzero discountPercent and a pending cash feed; otherwise
        // label 14 alone shows the description.
        boolean showDiscountBadge = (promoItem.discountPercent == 0 || !PromoManager.getInstance().cashPending) ? false : true;
        if (showDiscountBadge) {
            getLabel(11).setText(promoItem.oldPriceText);
            getLabel(8).setText(promoItem.description);
            MessageBuilder discountMsgBuilder = TextManager.getTextHolder(16670).appendNumber(promoItem.discountPercent, 1);
            TextLabel discountLabel = getLabel(13);
            ArrayList<TextArg> discountArgs = discountMsgBuilder.parts;
            String discountText = discountMsgBuilder.build();
            discountLabel.setItemsAndText(16670, discountArgs, discountText);
            showOfferBadge = false;
        } else {
            getLabel(14).setText(promoItem.description);
        }
        getLabel(14).setActive(!showDiscountBadge);
        getLabel(8).setActive(showDiscountBadge);
        getLabel(11).setActive(showDiscountBadge);
        getLabel(13).setActive(showDiscountBadge);
        // The old amount goes to label 12. Label 13 gets oldPriceDiscount only when oldAmount is
        // below amount, replacing any text the discount branch wrote there.
        if (promoItem.oldPriceDiscount > 0 && PromoManager.getInstance().cashPending) {
            MessageBuilder oldPriceBuilder = TextManager.getTextHolder(16515).appendNumber((int) promoItem.oldAmount, 1);
            desc = getLabel(12);
            ArrayList<TextArg> oldPriceArgs = oldPriceBuilder.parts;
            String oldPriceText = oldPriceBuilder.build();
            desc.setItemsAndText(16515, oldPriceArgs, oldPriceText);
            getLabel(12).setActive(true);
            if (promoItem.oldAmount < promoItem.amount) {
                MessageBuilder discountPercentBuilder = TextManager.getTextHolder(16667).appendNumber(promoItem.oldPriceDiscount, 1);
                TextLabel discountValueLabel = getLabel(13);
                ArrayList<TextArg> discountValueArgs = discountPercentBuilder.parts;
                String discountValueText = discountPercentBuilder.build();
                discountValueLabel.setItemsAndText(16667, discountValueArgs, discountValueText);
                getLabel(13).setActive(true);
            }
            showOfferBadge = false;
        } else {
            getLabel(12).setActive(false);
        }
        // Label 9 shows the amount only when it is positive.
        if (promoItem.amount > 0) {
            MessageBuilder priceBuilder = TextManager.getTextHolder(16515).appendNumber((int) promoItem.amount, 1);
            desc = getLabel(9);
            ArrayList<TextArg> priceArgs = priceBuilder.parts;
            String priceText = priceBuilder.build();
            desc.setItemsAndText(16515, priceArgs, priceText);
            getLabel(9).setActive(true);
        } else {
            getLabel(9).setActive(false);
        }
        if (showOfferBadge) {
            // An item flagged both hidden and selected ends with text 8299, because the selected
            // check runs last.
            if (this.itemData.hidden) {
                getLabel(16).setIndexText(8300);
            }
            if (this.itemData.selected) {
                getLabel(16).setIndexText(8299);
            }
        }
        getSprite(15).setActive(showOfferBadge);
        getLabel(16).setActive(showOfferBadge);
        // Sprite 1 shows when neither discount is positive and sprite 0 otherwise; unlike the
        // labels above, this ignores cashPending.
        boolean badgeMode = this.itemData.discountPercent <= 0 && this.itemData.oldPriceDiscount <= 0;
        getSprite(0).setActive(!badgeMode);
        getSprite(1).setActive(badgeMode);
    }

    /**
     * Returns a new card copied from this one, with the flag passed as the deepClone argument.
     */
    @Override
    public Widget setHighlighted(boolean isHighlighted) {
        return new ShopItemLayer(this, isHighlighted);
    }

    /**
     * Removes this card from PromoManager's listeners after the parent resume.
     */
    @Override
    public void resume() {
        super.resume();
        PromoManager.getInstance().removeListener(this);
    }

    /**
     * Button 7 plays sound 86 and starts a purchase of the bound item.
     */
    @Override
    public void onHit(int i) {
        switch (i) {
            case 7:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                PromoManager.getInstance().purchase(this.itemData);
                return;
            default:
                return;
        }
    }

    @Override
    public void update(int delta, int parentX, int parentY) {
        super.update(delta, parentX, parentY);
        if (this.itemDisplay != null) {
            this.itemDisplay.tickTimer(delta, computeOffsetX(), computeOffsetY());
        }
        refreshButtons();
    }

    /**
     * Runs every frame from update; an inactive buy button is set back to selected with its normal
     * image.
     */
    protected void refreshButtons() {
        TextItemSprite button = getButton(7);
        PromoManager.getInstance();
        if (!button.isActive()) {
            setBuyButtonState(true);
        }
    }

    /**
     * Horizontal position handed to the icon zone: parent scroll offset, plus the card's x, plus
     * sprite 6's x, so the zone moves with scrolling.
     */
    protected int computeOffsetX() {
        return (this.parentLayer.scrollX + getX()) + getSprite(6).getX();
    }

    protected int computeOffsetY() {
        return getSprite(6).getY();
    }

    /**
     * Reset only switches the buy button to its alternate state.
     */
    @Override
    public void reset() {
        hideDetails();
    }

    public void hideDetails() {
        setBuyButtonState(false);
    }

    /**
     * Draws the icon zone over the card and always reports true.
     */
    @Override
    public final boolean draw(float x, float y) {
        super.draw(x, y);
        if (this.itemDisplay != null) {
            this.itemDisplay.draw2();
        }
        return true;
    }
}
