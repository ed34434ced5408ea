/*
 * Panel for one reward slot that lets the player reorder the slot's order, act on it, or send it
 * to a confirm screen. setItem opens or retargets the panel: it moves the order outline from the
 * previous slot to the new one, registers for resource changes and raises quest event 149. resume
 * undoes this, dispatching 146 and clearing loaded. While the panel is open, resource changes
 * rebuild button 8 through refreshButtons, and a touch released outside the panel and its buttons
 * 6, 10 and 11 calls resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.ViewportAnimator;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public final class ItemListScreen extends GroupNode implements EnterExitListener, ResourceListener {
    /**
     * True once setItem has prepared the panel for this showing; resume clears it so the next
     * setItem repeats the setup.
     */
    private boolean loaded;
    /**
     * The slot currently shown. setItem and resume toggle its order's outline, and the hit
     * handlers act on it.
     */
    private RewardSlot selectedItem;

    public ItemListScreen(int id, short[][] data) {
        super(id, data);
        setEffects(-1, 75);
        markDone();
        markLoading();
    }

    /**
     * Needs a non-null selectedItem. Button 8 is selected while some slot is unfinished, and
     * switches to its alternate image once all slots are finished.
     */
    private void refreshButtons() {
        boolean allSlotsFinished = this.selectedItem.allSlotsFinished();
        TextItemSprite button = getButton(8);
        button.setSelected(!allSlotsFinished);
        button.setUseAltImage(allSlotsFinished);
    }

    public static ItemListScreen getInstance() {
        return (ItemListScreen) ScreenManager.getScreen(49);
    }

    @Override
    public final void onResourceChanged(int i) {
        refreshButtons();
    }

    /**
     * Requires the selected slot to have an order.
     */
    @Override
    public final void onEnter3() {
        this.selectedItem.getOrder().onTurnEnd();
    }

    @Override
    public final void onExit2() {
    }

    public final void setItem(RewardSlot slot) {
        // The previous slot's outline is switched off before selectedItem is replaced, so only the
        // new slot's order ends up outlined.
        if (!(this.selectedItem == null || this.selectedItem.getOrder() == null)) {
            this.selectedItem.getOrder().setOutlineVisible(false);
        }
        this.selectedItem = slot;
        // When the panel is not running, the parent's onBack path is taken and loaded is set,
        // which skips the setup block below. That block runs only when the panel is already
        // running but has not been prepared since the last resume.
        if (!this.running) {
            super.onBack();
            this.loaded = true;
        }
        if (!this.loaded) {
            // Resets the viewport animation and the scale to 1, sets the running state, registers
            // for input and plays sound 24, once per showing.
            ViewportAnimator.getInstance().reset();
            this.scale = 1.0f;
            setRunningState(true);
            InputManager.addListener(this);
            lockInput();
            this.loaded = true;
            SoundManager.playSound(24, GLLib.getScreenWidth() >> 1);
        }
        if (!(this.selectedItem == null || this.selectedItem.getOrder() == null)) {
            this.selectedItem.getOrder().setOutlineVisible(true);
        }
        refreshButtons();
        getButton(8).setTextIndex(16415);
        // Added on every setItem call and removed in resume, so resource changes refresh button 8
        // between the two.
        Resources2.addListener(this);
        QuestManager.getInstance().dispatchEvent(149, 0, 0, 0, 0);
        lockInput();
    }

    @Override
    public final void resume() {
        // Hides the outline and unregisters before the parent's resume runs.
        if (!(this.selectedItem == null || this.selectedItem.getOrder() == null)) {
            this.selectedItem.getOrder().setOutlineVisible(false);
        }
        Resources2.removeListener(this);
        QuestManager.getInstance().dispatchEvent(146, 0, 0, 0, 0);
        super.resume();
        this.loaded = false;
    }

    @Override
    public final void onHit(int i) {
        // Hits 6 and 12 close the panel first, which hides the outline and unregisters, then pass
        // the slot to ConfirmScreen with mode 0 or 1.
        if (i == 6) {
            resume();
            ConfirmScreen.getInstance().setup(this.selectedItem, 0);
        } else if (i == 8) {
            this.selectedItem.getOrder().onTurnEnd();
        } else if (i == 11) {
            // The outline goes off before moveForward and back on after it, so it is drawn for the
            // slot's order once the reorder is done; hit 10 does the same with moveBackward.
            this.selectedItem.getOrder().setOutlineVisible(false);
            SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
            OrderManager.moveForward(this.selectedItem);
            this.selectedItem.getOrder().setOutlineVisible(true);
        } else if (i == 10) {
            this.selectedItem.getOrder().setOutlineVisible(false);
            SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
            OrderManager.moveBackward(this.selectedItem);
            this.selectedItem.getOrder().setOutlineVisible(true);
        } else if (i == 12) {
            resume();
            ConfirmScreen.getInstance().setup(this.selectedItem, 1);
        }
    }

    @Override
    public final void onIdle(int i) {
        // Plays the click only for button 8 and only while it is selected, which refreshButtons
        // allows only while some slot is still unfinished.
        if (i == 8 && getWidget(8).isSelected()) {
            SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        super.onTouchUp(x, y);
        // A release outside the panel and its side buttons closes it; the touch is consumed either
        // way.
        if (isPointerOutside()) {
            resume();
        }
        return true;
    }

    // true when the pointer is outside the panel and all of its buttons
    @Override
    public final boolean isPointerOutside() {
        int pointerX = PointerInput.getPointerX(PointerInput.activePointer);
        int pointerY = PointerInput.getPointerY(PointerInput.activePointer);
        // Each getRectOnScreen call overwrites the shared GeomUtil.tmpInts buffer, so each
        // rectangle is tested right after it is written.
        getElement(0).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (GeomUtil.isInRect(pointerX, pointerY, GeomUtil.tmpInts[0], GeomUtil.tmpInts[1], GeomUtil.tmpInts[2], GeomUtil.tmpInts[3])) {
            return false;
        }
        getWidget(10).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (GeomUtil.isInRect(pointerX, pointerY, GeomUtil.tmpInts[0], GeomUtil.tmpInts[1], GeomUtil.tmpInts[2], GeomUtil.tmpInts[3])) {
            return false;
        }
        getWidget(11).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (GeomUtil.isInRect(pointerX, pointerY, GeomUtil.tmpInts[0], GeomUtil.tmpInts[1], GeomUtil.tmpInts[2], GeomUtil.tmpInts[3])) {
            return false;
        }
        getWidget(6).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (GeomUtil.isInRect(pointerX, pointerY, GeomUtil.tmpInts[0], GeomUtil.tmpInts[1], GeomUtil.tmpInts[2], GeomUtil.tmpInts[3])) {
            return false;
        }
        return true;
    }
}
