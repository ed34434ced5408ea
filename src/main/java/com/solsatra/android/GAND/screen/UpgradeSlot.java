/*
 * Board slot that shows a running contract with a countdown and a price to finish it early.
 * setContract caches its child widgets and picks the locked or active layout. Every update re-runs
 * updateSlots to refresh the countdown and price, advances a 250 ms glow zoom, and advances a
 * one-shot floating animation that draw paints on top. The value of getRemainingTime serves as the
 * price. At zero, a touch on the slot completes the contract; otherwise hit 7 pays the price in
 * resource 4, discounted when a timed discount is active.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.AnimationPlayer;

import java.util.ArrayList;

public final class UpgradeSlot extends BoardSlot {
    private TextLabel costLabel;
    private TextItemSprite actionPanel;
    private AnimatedSprite costIcon;
    private AnimatedSprite timeLabel;
    private AnimatedSprite glowIcon;
    private TextLabel lockedIcon;
    /**
     * Created when a contract is neither fresh nor completed, updated each frame, and dropped when
     * finished; draw paints it after the slot.
     */
    private AnimationPlayer floatingText;
    /**
     * Milliseconds left: durationMs minus elapsed, with elapsed capped at durationMs. Example:
     * 60000 and 15000 give 45000; elapsed 70000 gives 0.
     */
    private int remainingCount;
    /**
     * -1 means no glow; any start time makes update zoom the glow icon from 1.2 down to 1.0 over
     * 250 ms.
     */
    int glowStartTime = -1;

    public UpgradeSlot(int id, short[][] data) {
        super(id, data);
    }

    public UpgradeSlot(UpgradeSlot other, boolean hl) {
        super(other, hl);
    }

    /**
     * Labels 8 and 9 are hidden on every call and shown again only when a discount lowers the
     * price. costLabel is read here, so setContract must have cached it before a contract is
     * present.
     */
    private void updateSlots() {
        getTextLabel(8).setActive(false);
        getTextLabel(9).setActive(false);
        if (this.contract != null) {
            // Starts when no animation is running and the contract is neither fresh nor completed;
            // startBoost is called each time it starts.
            boolean start = this.floatingText == null && !this.contract.fresh && !this.contract.completed;
            if (start) {
                this.floatingText = new AnimationPlayer();
                this.floatingText.setData(SpriteLoader.getSprite(8));
                this.floatingText.play(28, 1);
                LayoutContainer c = ProductionScreen.getInstance().getLayout(5);
                AnimationPlayer animationPlayer = this.floatingText;
                // Centre of the slot in screen space: layout 5's origin plus this slot's position
                // plus half its size. Example: origin (0, 100), position (40, 60) and size 80 by
                // 80 give (80, 200).
                int width = getWidth() / 2;
                int width2 = c.getX() + (((int) this.position.x) + width);
                int height = getHeight() / 2;
                int height2 = c.getY() + (((int) this.position.y) + height);
                animationPlayer.setPosition(width2, height2);
                this.contract.startBoost();
            }
            int elapsed = this.contract.getElapsedTime();
            this.remainingCount = this.contract.durationMs;
            int min = Math.min(elapsed, this.remainingCount);
            this.remainingCount = this.contract.durationMs - min;
            this.costLabel.setText(TextManager.formatTimeString(Math.max(this.remainingCount, 0)));
            // A completed contract hides the countdown and leaves the price widgets as they were.
            if (this.contract.completed) {
                this.costLabel.setActive(false);
                return;
            }
            int value;
            if (this.contract.getRemainingTime() > 0) {
                int orgPrice = this.contract.getRemainingTime();
                value = orgPrice;
                if (TimedDiscount.isDiscountActive()) {
                    value = TimedDiscount.discountPrice(orgPrice);
                    // Only a strictly lower discounted price shows both numbers; an equal one
                    // falls through to the single-price text.
                    if (value < orgPrice) {
                        // show the original and the discounted price side by side
                        TextLabel lower = getTextLabel(8);
                        lower.setActive(true);
                        MessageBuilder text = TextManager.getTextHolder(16515).appendNumber(orgPrice, 1);
                        lower.setItemsAndText(16515, text.parts, text.build());
                        lower = getTextLabel(9);
                        lower.setActive(true);
                        text = TextManager.getTextHolder(16515).appendNumber(value, 1);
                        lower.setItemsAndText(16515, text.parts, text.build());
                        // Text item 7 is cleared while labels 8 and 9 carry the prices.
                        getTextItem(7).setText(null);
                        return;
                    }
                }
                MessageBuilder builder = TextManager.getTextHolder(16515).appendNumber(value, 1);
                ArrayList<TextArg> list = builder.parts;
                String text = builder.build();
                getTextItem(7).setItems(16515, list, text);
            } else {
                // A zero price shows text 16512 instead of a number.
                getTextItem(7).setTextIndex(16512);
            }
        }
    }

    /**
     * Logs only when the discounted price is above zero, giving the remaining time in whole
     * seconds (e.g. 45500 ms gives 45), then completes the contract with remainingCount.
     */
    private void consumeContract() {
        int orgPrice = this.contract.getRemainingTime();
        int price = TimedDiscount.discountPrice(orgPrice);
        if (price > 0) {
            StatsReporter.trackSingleItemEvent(245262, this.contract.slot, this.remainingCount / 1000, 0, orgPrice, -1, 0, -1, 230521, price, 0, 0);
        }
        TextManager.getText(this.contract.getRewardId());
        AnalyticsTracker.onSessionStart();
        this.contract.complete(this.remainingCount);
    }

    public static UpgradeSlot getInstance() {
        return (UpgradeSlot) ScreenManager.getScreen(15);
    }

    @Override
    public final void onHit(int which) {
        if (which != -1) {
            switch (which) {
                case 7:
                    // The price is compared with the held amount of resource 4. On success it is
                    // deducted, the menu entry for resource 4 is refreshed, the contract is
                    // completed and achievement 30 gets a count of 1; otherwise the shop opens
                    // with the shortfall.
                    int price = TimedDiscount.discountPrice(this.contract.getRemainingTime());
                    if (price <= Resources2.getResourceAmount(4)) {
                        Resources2.applyResourceGain(4, -price);
                        UpgradeMenu2.getInstance().onItemChanged(4);
                        consumeContract();
                        AchievementTracker.getInstance().setCount(30, 1);
                        return;
                    }
                    int i = price - Resources2.getResourceAmount(4);
                    IapMenuLayer.getInstance().openShop(i);
                    StatsReporter.trackSectionEvent(230521, 111829);
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        // A touch inside the slot while the price is zero completes the contract and consumes the
        // touch; anything else goes to the parent handler.
        if (this.contract != null && this.contract.getRemainingTime() == 0 && containsRect(0, 0, PointerInput.getPointerX(0), PointerInput.getPointerY(0))) {
            consumeContract();
        } else {
            return super.onTouchDown(x, y);
        }
        return true;
    }

    @Override
    public final void setContract(Contract c) {
        // The widgets are looked up again on every call. A null contract shows the locked icon and
        // hides the rest; otherwise the cost icon takes the kind's image at full alpha.
        // updateSlots runs at the end so the labels are current at once.
        super.setContract(c);
        this.costLabel = getTextLabel(6);
        this.costIcon = getAnimatedSprite(3);
        this.timeLabel = getAnimatedSprite(5);
        this.glowIcon = getAnimatedSprite(0);
        this.lockedIcon = getTextLabel(4);
        this.actionPanel = getTextItem(7);
        if (this.contract == null) {
            this.costLabel.setActive(false);
            this.timeLabel.setActive(false);
            this.costIcon.setActive(false);
            this.lockedIcon.setActive(true);
            this.actionPanel.setActive(false);
        } else {
            this.lockedIcon.setActive(false);
            this.costIcon.setActive(true);
            this.actionPanel.setActive(true);
            int kind = this.contract.slot.kind.getValue();
            this.costIcon.setImageId(DropTable.getSlotCount(kind));
            this.costIcon.setAnimId(DropTable.getBaseAmount(kind));
            this.costIcon.setAlpha(255);
            this.costIcon.setZoom(1.0f);
            this.costLabel.setActive(true);
            this.timeLabel.setActive(true);
        }
        updateSlots();
    }

    @Override
    public final void update(int deltaMs, int parentX, int parentY) {
        super.update(deltaMs, parentX, parentY);
        updateSlots();
        // The zoom is interpolated from the start time; once 250 ms have passed it snaps back to
        // 1.0 and the glow is switched off.
        if (this.glowStartTime != -1 && GLLib.currentTime >= this.glowStartTime) {
            this.glowIcon.setZoom(GeomUtil.interpolateWrapped(this.glowStartTime, 250, 1.2f, 1.0f));
            if (GLLib.currentTime >= this.glowStartTime + 250) {
                this.glowStartTime = -1;
                this.glowIcon.setZoom(1.0f);
            }
        }
        // Advanced by the frame delta and released as soon as it reports finished, which also
        // stops draw from painting it.
        if (this.floatingText != null) {
            this.floatingText.update(deltaMs);
            if (this.floatingText.isFinished()) {
                this.floatingText = null;
            }
        }
    }

    @Override
    public final void updateHitArea() {
        // fillBounds yields corners, e.g. (10, 20) and (60, 70), which become width 50 and height
        // 50 below.
        getAnimatedSprite(0).fillBounds(GeomUtil.tmpInts, (int) this.position.x, (int) this.position.y);
        // turn the right/bottom corner into width/height
        GeomUtil.tmpInts[2] = GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0];
        GeomUtil.tmpInts[3] = GeomUtil.tmpInts[3] - GeomUtil.tmpInts[1];
    }

    @Override
    public final AnimatedSprite getFillIcon() {
        return getAnimatedSprite(3);
    }

    @Override
    public final StaticBox getBadge() {
        return getStaticBox(1);
    }

    @Override
    public final TextLabel getEmptyIcon() {
        return getTextLabel(4);
    }

    @Override
    public final boolean draw(float x, float y) {
        // Returns true regardless of what the parent draw returns.
        super.draw(x, y);
        if (this.floatingText != null) {
            this.floatingText.draw2();
        }
        return true;
    }
}
