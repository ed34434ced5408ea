/*
 * A starter-pack popup built around PromoManager's starterPack. onBack fills the price and status
 * labels, locks the camera if it was free and registers for promo updates; resume undoes each of
 * these. Button 6 handles an enabled item by granting its rewards locally, logging stats and
 * starting its cooldown timer. Any other item goes to the store purchase flow behind a loading
 * screen. update keeps the old-price and countdown labels current and ticks the trigger-zone
 * effect drawn over the dialog.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.iap.PromoItem;
import com.solsatra.android.GAND.iap.PromoManager;
import com.solsatra.android.GAND.listener.Resettable;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

public final class PurchaseScreen extends ItemDialog implements Resettable {

    /**
     * Set by onBack from PromoManager.starterPack. update, draw and onHit read it, so they need
     * onBack to have found a non-null pack.
     */
    private PromoItem currentItem;
    private TriggerZone effectView;

    public PurchaseScreen(int id, short[][] data) {
        super(id, data);
        setEffects(-1, 75);
        markLoading();
    }

    public static PurchaseScreen getInstance() {
        return (PurchaseScreen) ScreenManager.getScreen(139);
    }

    private void refreshRemainingTime() {
        long remaining = TimerManager.getInstance().getRemainingTime(5);
        // A negative remaining time is shown as zero.
        long duration = remaining >= 0L ? remaining : 0L;
        getLabel(4).setText(TextManager.formatDuration(duration));
    }

    @Override
    public final void resume() {
        if (PromoManager.getInstance().debugEnabled) {
            // Entries 2 to 4 of the trace are the three callers above this method, and the log
            // line lists them nearest first.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            PromoManager.getInstance().debugLog(
                    "call GUILayer_StarterPack Hide() < "
                            + stack[2].getMethodName()
                            + " < " + stack[3].getMethodName()
                            + " < " + stack[4].getMethodName()
            );
        }
        IapLoadingScreen.getIapLoadingScreen().resume();
        PromoManager.getInstance().removeListener(this);
        super.resume();
        // Unlocks the camera only if onBack locked it, leaving any lock taken by other code in
        // place.
        if (this.timerStarted) {
            CityManager.getInstance();
            CameraController.setLocked(false);
            this.timerStarted = false;
        }
    }

    /**
     * True only while this screen holds the camera lock it took in onBack.
     */
    private boolean timerStarted;
    @Override
    public final void onHit(int buttonId) {
        switch (buttonId) {
            case 3:
                this.resume();
                break;
            case 6:
                SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                this.getButton(buttonId).setUseAltImage(false);
                this.getButton(buttonId).setSelected(true);
                // Enabled items are granted right here; other items go through the store purchase
                // in the else branch.
                if (this.currentItem.enabled) {
                    PromoManager manager = PromoManager.getInstance();
                    String key = OdsTables.getStringValue(55, 0, this.currentItem.index);
                    manager.debugLog("call OnBuyDIAPItem");
                    manager.notifyStartPurchase();
                    // keyIndex is -1 for a key not in diapIds. The reward and stats block below
                    // is then skipped.
                    int keyIndex = manager.diapIds.indexOf(key);
                    boolean isStarter = OdsTables.getIntValue(55, 18, keyIndex) > 0;
                    if (manager.diapList == null) {
                        manager.getDiapItems();
                    }
                    // For the starter pack, the popup closes and the pack's own price text is
                    // shown. Otherwise the price comes from the first diapList entry whose type
                    // equals the key, and no message appears if none matches.
                    if (isStarter && manager.starterPack != null) {
                        PurchaseScreen.getInstance().resume();
                        manager.showSuccessMessage(manager.starterPack.priceText);
                    } else if (manager.diapList != null) {
                        PromoItem found = null;
                        for (int i = 0; i < manager.diapList.size(); i++) {
                            if (manager.diapList.get(i) != null && manager.diapList.get(i).type.equals(key)) {
                                found = manager.diapList.get(i);
                                break;
                            }
                        }
                        if (found != null) {
                            manager.showSuccessMessage(found.priceText);
                        }
                    }
                    if (keyIndex >= 0) {
                        // At most seven pairs are read, at indices 0 to 13. Example: 1,100,4,5,-1
                        // grants 100 of type 1 and 5 of type 4, then stops.
                        int[] rewards = PromoManager.getInstance().getPromoDigits(key);
                        boolean gaveType4 = false;
                        boolean gaveType3 = false;
                        // rewards come as (type, amount) pairs; a negative type ends the list
                        for (int i = 0; i < 14; i += 2) {
                            int type = rewards[i];
                            if (type < 0) {
                                break;
                            }
                            int type3Amount = 0;
                            int type4Amount = 0;
                            int amount = rewards[i + 1];
                            if (type == 4) {
                                type4Amount = amount;
                                gaveType4 = true;
                            }
                            if (type == 3) {
                                type3Amount = amount;
                                gaveType3 = true;
                            }
                            Resources2.applyResourceGain(type, amount);
                            // Both flags stay true for the rest of the loop. Once a type 3 or 4
                            // pair is seen, that pair and every later pair report amount 0 and
                            // table value 0. In the example, the second pair reports amount 0 with
                            // type4Amount 5.
                            if (gaveType4 || gaveType3) {
                                amount = 0;
                            }
                            StatsReporter.trackEventFlagged(0, 210631, 0, amount,
                                    !gaveType4 && !gaveType3 ? OdsTables.getIntValue(44, 29, type) : 0, 0, type4Amount,
                                    type3Amount, 0, isStarter && manager.starterPack.enabled);
                        }
                        // Upgrade menu item 5 is always refreshed; items 4 and 3 are refreshed
                        // only when that reward type was granted.
                        UpgradeMenu2.getInstance().onItemChanged(5);
                        if (gaveType4) {
                            UpgradeMenu2.getInstance().onItemChanged(4);
                        }
                        if (gaveType3) {
                            UpgradeMenu2.getInstance().onItemChanged(3);
                        }
                        if (isStarter) {
                            if (manager.starterPack.enabled) {
                                StatsReporter.sendBattleResult(0, 124736, 249105);
                            } else {
                                StatsReporter.trackPurchaseEvent(121025, 249105, "0");
                                StatsReporter.sendBattleResult(0, 124735, 249105);
                            }
                        } else {
                            StatsReporter.trackPurchaseEvent(121025, 111829, "0");
                            StatsReporter.sendBattleResult(0, 124735, 111829);
                        }
                    }
                    // PromoManager joins the timer listeners only when the pending list is empty,
                    // before this key is added, so it is registered once per run of pending
                    // promos.
                    if (manager.pendingPromos.isEmpty()) {
                        TimerManager.getInstance().addListener(PromoManager.getInstance());
                    }
                    if (keyIndex >= 0) {
                        // Cooldown timers start at slot 6 plus the key's row. The hours from table
                        // 55, column 15, become milliseconds, so 24 gives 86,400,000. The product
                        // is computed in int before widening, so it stays exact only up to 596
                        // hours.
                        int timerIndex = manager.diapIds.indexOf(key) + 6;
                        TimerManager.getInstance().startTimer(timerIndex,
                                (long) (OdsTables.getIntValue(55, 15, manager.diapIds.indexOf(key)) * 60 * 60 * 1000));
                    }
                    manager.pendingPromos.add(key);
                    // After a starter purchase, the pack is disabled. Timer slot 5, the countdown
                    // refreshRemainingTime shows, is cleared when the arrays reach that far, and
                    // the change is flagged with SaveManager.markDirty(0).
                    if (isStarter) {
                        manager.disableStarterPack();
                        TimerManager timers = TimerManager.getInstance();
                        if (5 < timers.startTimes.length) {
                            timers.startTimes[5] = 0L;
                            timers.durations[5] = 0L;
                        }
                        SaveManager.markDirty(0);
                    }
                } else {
                    IapLoadingScreen.getIapLoadingScreen().onBack();
                    PromoManager.getInstance().purchase(this.currentItem);
                }
                break;
        }
    }

    @Override
    public final void onBack() {
        if (PromoManager.getInstance().debugEnabled) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            PromoManager.getInstance().debugLog(
                    "call GUILayer_StarterPack Show() < "
                            + stack[2].getMethodName()
                            + " < " + stack[3].getMethodName()
                            + " < " + stack[4].getMethodName()
            );
        }
        PromoManager.getInstance().popupEnabled = true;
        // A null starter pack leaves this dialog closed and asks PromoManager to show the pack
        // instead.
        this.currentItem = PromoManager.getInstance().starterPack;
        if (this.currentItem != null) {
            super.onBack();
            // The effect is rebuilt on every show from entry 7 of sprite 7's data.
            this.effectView = new TriggerZone(0, this.getAnimatedSprite(7).data[7]);
            this.effectView.loadPoints();
            this.getLabel(2).setText(this.currentItem.priceText);
            // Label 12 shows text 16795 for an enabled item and the old price when a discount
            // applies with no starter purchase pending. Otherwise it shows the description. update
            // re-applies the middle case on every update.
            if (this.currentItem.enabled) {
                this.getLabel(12).setIndexText(16795);
            } else if (!PromoManager.getInstance().starterPending
                    && this.currentItem.discountPercent != 0) {
                this.getLabel(12).setText(this.currentItem.oldPriceText);
            } else {
                this.getLabel(12).setText(this.currentItem.description);
            }
            if (this.currentItem.enabled) {
                this.getLabel(4).setActive(false);
            } else {
                this.refreshRemainingTime();
            }
            CityManager.getInstance();
            // The camera is locked only if it was free, and timerStarted records that this screen
            // owns the lock.
            if (!CameraController.getLocked()) {
                CityManager.getInstance();
                CameraController.setLocked(true);
                this.timerStarted = true;
            }
            PromoManager.getInstance().addListener(this);
            StatsReporter.trackSectionEvent(231680, 249105);
        } else {
            PromoManager.getInstance().showStarterPack();
        }
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void update(int elapsed, int parentX, int parentY) {
        super.update(elapsed, parentX, parentY);
        // Same condition as in onBack, checked on every update, so a discount that starts applying
        // while the dialog is open reaches the label.
        if (!this.currentItem.enabled && !PromoManager.getInstance().starterPending
                && this.currentItem.discountPercent != 0) {
            this.getLabel(12).setText(this.currentItem.oldPriceText);
        }
        if (!this.currentItem.enabled) {
            this.refreshRemainingTime();
        }
        // The effect follows sprite 7's current position.
        this.effectView.tickTimer(elapsed, this.getAnimatedSprite(7).getX(), this.getAnimatedSprite(7).getY());
    }

    @Override
    public final boolean draw(float x, float y) {
        // The effect is drawn after the dialog, on top of it; the method returns true whatever
        // super.draw returned.
        super.draw(x, y);
        this.effectView.draw2();
        return true;
    }

}
