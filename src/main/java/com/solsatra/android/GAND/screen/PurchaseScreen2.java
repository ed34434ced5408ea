/*
 * A popup that presents a ResultPanel. On confirmation it shows a full-screen ad and runs the
 * panel's reward sequence, or it opens a dialog when the panel has no payload. The caller must set
 * purchase before onBack or onHit, since both read its payload. isPointerOutside treats touches on
 * sprite 1 as inside and touches beyond sprite 0 as outside. Any other touch on sprite 0 starts or
 * restarts a timer with this screen as callback and changes sprite 0's animation. When the timer
 * expires, onExpired drops it and sets another animation.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.rewards.ResultPanel;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;
import com.solsatra.sdk.ads.AdsManager;

import org.json.JSONObject;

public final class PurchaseScreen2 extends PopupScreen implements TimerCallback {
    /**
     * Panel being offered. A null payload selects the dialog branch in onHit and selects button 5
     * in onBack.
     */
    public ResultPanel purchase;
    /**
     * Timer started by isPointerOutside, or null when none is pending. onExpired nulls it so the
     * next touch creates a fresh timer.
     */
    private Timer request;

    public PurchaseScreen2(int id, short[][] data) {
        super(id, data);
        setEffects(76, 75);
        markLocked();
    }

    public static PurchaseScreen2 getInstance() {
        // Looks up screen 130; the cast requires that screen to be a PurchaseScreen2.
        return (PurchaseScreen2) ScreenManager.getScreen(130);
    }

    @Override
    public final void onExpired(Timer timer) {
        // The timer is dropped before the animation change, so isPointerOutside will create a new
        // one rather than restart this one.
        this.request = null;
        getAnimatedSprite(0).setAnimId(121);
    }

    @Override
    public final void onTick(Timer timer) {
    }

    @Override
    public final void onHit(int id) {
        // Button 5 first closes the popup through resume, then acts according to the payload.
        if (id == 5) {
            resume();
            ResultPanel result = this.purchase;
            if (result.payload != null) {
                AdsRewardManager.getInstance();
                JSONObject hook = result.payload;
                // The ad location is read from the payload's "ads_location" key, and the reward
                // sequence runs right after the ad call returns.
                AdsManager.showFullScreenAd(hook.optString("ads_location"));
                result.runRewardSequence();
            } else {
                // With no payload, dialog 8303 opens and its panel reference is cleared after
                // onBack.
                ItemDialog item = ItemDialog.withItemId(8303);
                item.onBack();
                item.panel = null;
            }
        } else if (id == 7) {
            // Button 7 only closes the popup.
            resume();
        }
    }

    @Override
    public final void onBack() {
        // Button 5 is deselected when a payload exists and selected otherwise. This happens before
        // the base onBack, after which input is locked.
        boolean selected = this.purchase.payload != null;
        if (selected) {
            getTextItemSprite(5).setSelected(false);
        } else {
            getTextItemSprite(5).setSelected(true);
        }
        super.onBack();
        lockInput();
    }

    @Override
    public final boolean isPointerOutside() {
        // GeomUtil.tmpInts is a shared buffer holding left, top, right and bottom; the second
        // getRectOnScreen call overwrites it.
        getAnimatedSprite(1).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0]
                && PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2]
                && PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1]
                && PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
            return false;
        }
        getAnimatedSprite(0).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0]
                || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2]
                || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1]
                || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3]) {
            return true;
        }
        // The first touch inside sprite 0 creates the timer and switches the animation, while
        // later touches only restart it.
        if (this.request == null) {
            this.request = TimerManager.createTimer(1000, -1, false, this);
            getAnimatedSprite(0).setAnimId(560);
        } else {
            this.request.restart();
        }
        return false;
    }
}
