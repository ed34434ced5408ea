/*
 * A confirmation dialog for a RewardSlot that works in one of three modes chosen by setup. setup
 * stores the slot and mode, calls onBack, and fills the title, body and duration labels with text
 * indexes picked by mode and by the slot's kind. In onHit, button 1 closes the dialog and button 2
 * confirms. Mode 0 resets the slot's order, mode 1 completes the order and starts the slot's
 * cooldown, and mode 2 spends resource 4 to clear the cooldown or opens the shop for the
 * shortfall. In mode 2, update refreshes the remaining time and the offer each frame while
 * showing, and closes the dialog once the cooldown has run out.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.gllib.GLLib;

public final class ConfirmScreen extends SoundControlPanel
{
    /**
     * Holds 0, 1 or 2 as passed to setup. Any other value leaves the labels unchanged and makes
     * button 2 do nothing.
     */
    private int mode;
    private boolean showing;
    /**
     * The slot this dialog acts on. setup must run before button 2 is hit, because onHit
     * dereferences it.
     */
    private RewardSlot target;
    
    public ConfirmScreen(final int n, final short[][] array) {
        super(n, array);
        this.markLoading();
    }
    
    public static ConfirmScreen getInstance() {
        return (ConfirmScreen)ScreenManager.getScreen(111);
    }
    
    public final void setup(final RewardSlot target, final int mode) {
        // showing gates the per-frame refresh in update and is cleared again in resume.
        this.showing = true;
        this.target = target;
        this.mode = mode;
        this.onBack();
        // Modes 0 and 1 show this fixed duration in label 5. Mode 2 gets label 5 filled from the
        // live cooldown in update instead.
        final String formatDuration = TextManager.formatDuration(1800000L);
        switch (this.mode) {
            case 0: {
                // Each label takes one of two text indexes by the slot's kind: kind 0 picks the
                // first, and any other kind picks the second.
                this.getTextLabel(3).setIndexText((this.target.getKind() == 0) ? 16658 : 16654);
                this.getTextLabel(4).setIndexText((this.target.getKind() == 0) ? 16659 : 16655);
                final MessageBuilder appendString = TextManager.getTextHolder(16414).appendString(formatDuration);
                this.getTextLabel(5).setItemsAndText(16414, appendString.parts, appendString.build());
                this.getButton(2).setTextIndex(8204);
                break;
            }
            case 1: {
                this.getTextLabel(3).setIndexText((this.target.getKind() == 0) ? 16660 : 16656);
                this.getTextLabel(4).setIndexText((this.target.getKind() == 0) ? 16661 : 16657);
                final MessageBuilder appendString2 = TextManager.getTextHolder(16414).appendString(formatDuration);
                this.getTextLabel(5).setItemsAndText(16414, appendString2.parts, appendString2.build());
                this.getButton(2).setTextIndex(8204);
                break;
            }
            case 2: {
                // Label 7 is shown only while a timed discount is active; update later fills it
                // through fillPurchaseOffer.
                this.getTextLabel(7).setActive(TimedDiscount.isDiscountActive());
                this.getTextLabel(3).setIndexText((this.target.getKind() == 0) ? 16664 : 16662);
                this.getTextLabel(4).setIndexText((this.target.getKind() == 0) ? 16665 : 16663);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void resume() {
        // Clearing showing stops update from refreshing a closed dialog. The sound plays at the
        // horizontal screen centre.
        this.showing = false;
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        super.resume();
    }
    
    @Override
    public final void onHit(final int n) {
        if (n == 1) {
            this.resume();
        }
        else if (n == 2) {
            int n2;
            // The analytics id depends on kind: kind 1 gets 232463 and every other kind gets
            // 232464. It is the first argument of the tracking calls in modes 0 and 1.
            if (this.target.getKind() == 1) {
                n2 = 232463;
            }
            else {
                n2 = 232464;
            }
            if (this.mode == 0) {
                // Mode 0 refreshes the order, clears its overlay style, and starts and resets its
                // controller. It closes ItemListScreen if that is running, refreshes the order
                // again after these changes, closes this dialog, and reports the event last.
                this.target.getOrder().refreshState();
                final BattleScene order = this.target.getOrder();
                order.overlayStyle.clear();
                order.controller.startCooldown();
                order.controller.reset();
                if (ItemListScreen.getInstance().running) {
                    ItemListScreen.getInstance().resume();
                }
                this.target.getOrder().refreshState();
                this.resume();
                StatsReporter.trackUnitItemsEvent(n2, 245584, this.target.getOrder(), null, 0, 0, new DropTable[0]);
            }
            else if (this.mode == 1) {
                this.target.getOrder().refreshState();
                // Mode 1 records the slot's tier as completed, starts the slot's cooldown and
                // recalculates rewards for an order id picked from the current order. It then
                // refreshes the slot and the order before closing and reporting.
                OrderManager.recordCompleted(this.target.getTier());
                this.target.startCooldown();
                this.target.recalculateRewards(OrderManager.pickOrderId(this.target.getOrder()));
                this.target.refreshState();
                this.target.getOrder().refreshState();
                this.resume();
                StatsReporter.trackUnitItemsEvent(n2, 245585, this.target.getOrder(), null, 0, 0, new DropTable[0]);
            }
            else if (this.mode == 2 && !this.getButton(2).isSelected()) {
                // The price comes from the remaining cooldown, narrowed from long to int.
                // getDiscountedRate turns it into a rate, and discountPrice then applies any timed
                // discount.
                final int n3 = (int)this.target.getRemainingCooldown();
                final int discountedRate = Resources2.getDiscountedRate(n3);
                final int discountPrice = TimedDiscount.discountPrice(discountedRate);
                // If resource 4 falls short, the shop opens for the missing amount only and
                // nothing is spent. For example, a price of 50 with 30 held opens the shop for 20.
                if (discountPrice > Resources2.getResourceAmount(4)) {
                    IapMenuLayer.getInstance().openShop(discountPrice - Resources2.getResourceAmount(4));
                    StatsReporter.trackSectionEvent(this.index, 111829);
                }
                else {
                    // Otherwise the price is deducted as a negative gain and the upgrade menu is
                    // told that resource 4 changed. cooldownEnd is then set to -1 before the slot
                    // and its order are refreshed.
                    Resources2.applyResourceGain(4, -discountPrice);
                    UpgradeMenu2.getInstance().onItemChanged(4);
                    final RewardSlot target = this.target;
                    target.cooldownEnd = -1L;
                    target.refreshState();
                    this.target.getOrder().refreshState();
                    final int n4;
                    if (this.target.getKind() == 0) {
                        n4 = 239853;
                    }
                    else {
                        n4 = 243394;
                    }
                    // The cooldown is reported as n3 / 1000 with integer truncation, so 90500
                    // becomes 90. It is sent together with the rate, a kind-specific id and the
                    // price paid.
                    StatsReporter.trackCountEvent(245262, 0, 246090, n3 / 1000, 0, discountedRate, -1, 0, -1, n4, discountPrice, 0, 0);
                }
            }
        }
    }
    
    @Override
    public final void update(final int n, final int n2, final int n3) {
        if (this.mode == 2 && this.showing) {
            final long remainingCooldown = this.target.getRemainingCooldown();
            // A cooldown that has reached zero closes the dialog. Closing also clears showing, so
            // later frames skip this block.
            if (remainingCooldown <= 0L) {
                this.resume();
            }
            else {
                // The rate and the duration text are recomputed every frame from the live
                // cooldown, so the shown time and price follow it down.
                final int discountedRate = Resources2.getDiscountedRate((int)remainingCooldown);
                final String formatDuration = TextManager.formatDuration(remainingCooldown);
                final MessageBuilder appendString = TextManager.getTextHolder(16414).appendString(formatDuration);
                this.getTextLabel(5).setItemsAndText(16414, appendString.parts, appendString.build());
                TimedDiscount.fillPurchaseOffer(this.getButton(2), this.getTextLabel(7), this.getTextLabel(8), discountedRate);
            }
        }
    }
}
