/*
 * Runs a SkipPriceActor's timed phase. A tap toggles the shared AdsPopup with a timer layout:
 * remaining time, a progress bar and the price to skip. While the popup is attached, update
 * refreshes that HUD every frame, and it switches to EndState once remaining time reaches zero.
 * onSaveStart is the purchase path: with enough of resource 4 it charges the discounted price,
 * pauses the model, reports stats, switches to EndState and runs its onSaveStart at once;
 * otherwise it opens the shop for the shortfall. readState stores a payload that onSaveEnd
 * branches on.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.listener.SaveListener;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.minigame.BaseScene;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.AdsPopup;
import com.solsatra.android.GAND.screen.BlinkingBar;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemDialog;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.gllib.GLLib;

import org.json.JSONObject;

public final class FightState extends BaseActionState implements SaveListener {

    private SkipPriceActor skipPriceActor;
    /**
     * Set by readState; whether it is null picks child 16's selected flag and onSaveEnd's branch.
     */
    private JSONObject payload;
 

    public FightState() {
    }

    public FightState(SkipPriceActor scenemodel) {
        super(scenemodel);

        this.skipPriceActor = scenemodel;
    }

    @Override
    public final void onStart() {
        if (!QuestManager.getTutorialMode()) {

            final AdsPopup dialog = AdsPopup.getInstance();

            // The same toggle as EndState: a second tap on this actor closes the popup.
            if (dialog.running && dialog.selectedAd == this.skipPriceActor) {

                dialog.resume();
                this.skipPriceActor.behaviour.remove(dialog);
                dialog.popupListener = null;

                return;
            }

            dialog.onBack();
            dialog.selectAd(this.skipPriceActor);

            dialog.onFrame(this.skipPriceActor.getX(), this.skipPriceActor.getY(), this.skipPriceActor.getBoundsHeight() / 2.0F);
            this.skipPriceActor.behaviour.add(dialog);

            // Timer layout: element 2 hidden, element 3 and bar 4 shown, and element 17 shown only
            // while a timed discount is active.
            dialog.getLabel(1).setIndexText(this.skipPriceActor.computeMask(27));
            dialog.getElement(2).setActive(false);
            dialog.getElement(3).setActive(true);
            dialog.getBar(4).setActive(true);

            dialog.getChildAsJ(16).setActive(false);

            dialog.getElement(17).setActive(TimedDiscount.isDiscountActive());

            this.populateHud(dialog);

            dialog.popupListener = this;
        }
    }

    /**
     * Price from calcSkipPrice, but zero when less time remains than the threshold read from
     * OdsTables column 87 for this entity. With a 10000 ms threshold, 4000 ms left gives 0 and
     * 12000 ms gives calcSkipPrice(12000).
     */
    private int computeReward(final int timeMs) {
        final int basePrice = SkipPriceActor.calcSkipPrice(timeMs);
        final int threshold = GeomUtil.secondsToMillis(OdsTables.getIntValue(0, 87, this.skipPriceActor.entityId));
        
        return timeMs >= threshold ? basePrice : 0;
    }

    private void populateHud(final GroupNode panel) {
        final BlinkingBar timerBar = panel.getBar(4);
        final int remainingMs = (int) this.skipPriceActor.skipModel.getRemainingTime();
        final BaseScene scene = this.skipPriceActor.skipModel;
        // Fill is the time since startTime over the wait time, not clamped here: 30000 of 60000 ms
        // gives 0.5.
        timerBar.setFillRatio((float) (TimerManager.getCurrentTime() - scene.startTime) / BaseScene.getWaitTime());

        final int reward = computeReward(remainingMs);

        // With a zero price, child 5 shows text 58 and the discount labels are hidden; otherwise
        // TimedDiscount fills the price and labels.
        if (reward <= 0) {
            panel.getChildAsJ(5).setTextIndex(58);
            panel.getElement(17).setActive(false);
            panel.getElement(18).setActive(false);
        } else {
            TimedDiscount.fillPurchaseOffer(panel.getChildAsJ(5), panel.getLabel(17), panel.getLabel(18), reward);
        }

        // The remaining time is shown whatever the price.
        panel.getLabel(3).setText(TextManager.formatDuration(remainingMs));
    }

    @Override
    public final void onMessage(GroupNode sender) {
        this.skipPriceActor.behaviour.remove(sender);

        // Once the last widget is detached, this state stops listening to ScreenManager.
        if (this.skipPriceActor.behaviour.widgets.size() == 0) {
            ScreenManager.getInstance().removeListener(this);
        }
    }

    @Override
    public final void update(int delta) {
        this.skipPriceActor.behaviour.updateAll();
        this.skipPriceActor.tickStyle(delta);

        // At zero the actor moves to EndState and element 18 is hidden. Otherwise the HUD
        // refreshes only while the popup is in this actor's list, so a popup opened for another
        // actor is left alone.
        if (this.skipPriceActor.skipModel.getRemainingTime() <= 0) {

            BaseActionState actionstate = new EndState(this.skipPriceActor);

            this.skipPriceActor.changeState(actionstate);

            AdsPopup.getInstance().getElement(18).setActive(false);
        } else if (this.skipPriceActor.behaviour.contains(AdsPopup.getInstance())) {
            this.populateHud(AdsPopup.getInstance());
        }
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void onEnter() {
    }

    @Override
    public final void readState(JSONObject info) {
        payload = info;

        AdsPopup.getInstance().getChildAsJ(16).setActive(true);
        // Child 16 is shown, and it is selected only when no payload was given.
        AdsPopup.getInstance().getChildAsJ(16).setSelected(payload == null);
    }

    @Override
    public final void draw() {
        this.skipPriceActor.applyRenderState();
        this.skipPriceActor.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isReleased() {
        return this.skipPriceActor.isReleased();
    }

    @Override
    public final boolean isHeld() {

        if (this.skipPriceActor.isPaused()) {
            return false;
        }

        if (InputManager.isTapped()) {
            onStart();
        }

        return true;
    }

    @Override
    public final void onExit() {
        // Only a popup that is still running is reset to page 0 and plays sound 81 at half the
        // screen width, e.g. 540 on a 1080-wide screen.
        this.skipPriceActor.behaviour.remove(AdsPopup.getInstance());

        if (AdsPopup.getInstance().running) {
            AdsPopup.getInstance().setPageIndex(0);
            SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
        }
    }

    @Override
    public final void onSaveEnd() {

        // With a payload, child 16 is hidden; without one, item dialog 8303 is reset and its panel
        // cleared.
        if (payload != null) {
            AdsRewardManager.getInstance();
            JSONObject info = payload;
            AdsPopup.getInstance().getChildAsJ(16).setActive(false);
        } else {
            ItemDialog dialog = ItemDialog.withItemId(8303);
            dialog.onBack();
            dialog.panel = null;
        }
    }

    @Override
    public final void onSaveStart() {
        LevelScreen level = skipPriceActor.skipModel;
        // Remaining time in whole seconds for the stats event, e.g. 12345 ms gives 12.
        final int elapsedSec = (int) (level.getRemainingTime() / 1000L);
        final int reward = computeReward((int) level.getRemainingTime());
        // The discounted price is what is compared with and taken from resource 4.
        final int price = TimedDiscount.discountPrice(reward);

        if (Resources2.getResourceAmount(4) >= price) {

            Resources2.applyResourceGain(4, -price);
            UpgradeMenu2.getInstance().onItemChanged(4);

            AdsPopup.getInstance().resume();

            // The model is paused before the switch, and achievement 30 is set to 1.
            this.skipPriceActor.skipModel.setPaused(true);
            AchievementTracker.getInstance().setCount(30, 1);

            StatsReporter.trackCountEvent(245262, LevelScreen.getLevel(), 246089, elapsedSec, 0, reward, -1, 0, -1, 230523, price, 0, 0);

            EndState actionstate = new EndState(this.skipPriceActor);

            this.skipPriceActor.changeState(actionstate);

            // Running EndState's completion at once makes a paid skip finish without a second
            // confirmation.
            actionstate.onSaveStart();
        } else {

            // Shortfall example: a price of 50 with 30 owned opens the shop for 20, and the shop
            // layer joins the behaviour list so it is updated each frame.
            int diff = price - Resources2.getResourceAmount(4);

            IapMenuLayer.getInstance().openShop(diff);
            this.skipPriceActor.behaviour.add(IapMenuLayer.getInstance());
            
            StatsReporter.trackSectionEvent(230523, 111829);
        }
    }

    @Override
    public final void setOwner(GameEntity owner) {
        // As in EndState, the field is set before super and a wrong owner type throws.
        this.skipPriceActor = (SkipPriceActor) owner;
        super.setOwner(owner);
    }
}
