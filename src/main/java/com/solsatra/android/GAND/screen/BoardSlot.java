/*
 * Base for board slots that accept a contract dragged over them. The slot either places the
 * contract in the first free active-contract position or submits it as a reward. On each frame,
 * update calls updateHitArea, which subclasses must write into the shared GeomUtil.tmpInts as x,
 * y, width and height relative to the parent, and then tests pointer 0 against that rectangle. The
 * pending contract comes from the drag, assignContract or showContract, and goes to applyState for
 * the preview and to assignFreeSlot for placement. applyState also writes tmpInts, so update reads
 * the hit rectangle before any preview is drawn.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

public abstract class BoardSlot extends GroupNode implements EnterExitListener {
    /**
     * Contract this slot holds; update only accepts a drop while it is null.
     */
    protected Contract contract;
    /**
     * Contract being offered to this slot; applyState(true) and assignFreeSlot dereference it, so
     * it must be set before either runs.
     */
    private Contract pendingContract;
    /**
     * Latch so a pointer held inside the rectangle triggers one drop; it is cleared when the
     * pointer leaves or CartDialog is running.
     */
    private boolean autoAssigned;

    public BoardSlot(int id, short[][] data) {
        super(id, data);
    }

    public BoardSlot(BoardSlot other, boolean hl) {
        super(other, hl);
    }

    /**
     * Swaps the fill sprite and the empty icon. When active, it draws the pending contract's kind
     * at alpha 127 of 255, scaled into the badge's screen rectangle, with UpgradeSlot set to half
     * zoom before fitting.
     */
    private void applyState(boolean active) {
        AnimatedSprite fill = getFillIcon();
        StaticBox badge = getBadge();
        TextLabel empty = getEmptyIcon();
        fill.setActive(active);
        fill.setZoom(1.0f);
        fill.clearState();
        empty.setActive(!active);
        if (active) {
            int kind = this.pendingContract.slot.kind.getValue();
            fill.setImageId(DropTable.getSlotCount(kind));
            fill.setAnimId(DropTable.getBaseAmount(kind));
            fill.setAlpha(127);
            badge.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
            if (this instanceof UpgradeSlot) {
                fill.setZoom(0.5f);
            }
            fill.fitToRect(GeomUtil.tmpInts, true, true, true);
        }
    }

    /**
     * Finds the first null entry in the current item's active contracts and changes nothing when
     * none is free. Index 0 starts a copy of the pending contract; any other index hands the
     * contract to the child at that index of layout 5, notifies its listener and plays sound 20.
     * Example: [A, null, null] gives index 1.
     */
    private void assignFreeSlot() {
        Contract[] slots = ProductionScreen.getInstance().currentItem.contractManager.activeContracts;
        // index of the first empty contract slot, or -1 when all are taken
        int freeIdx = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                freeIdx = i;
                break;
            }
        }
        if (freeIdx != -1) {
            BoardSlot target;
            this.pendingContract.releaseSlots();
            if (freeIdx == 0) {
                GeomUtil.logMessage("SetContract 1");
                Contract started = this.pendingContract.copyState();
                started.start();
            } else {
                target = (BoardSlot) ProductionScreen.getInstance().getLayout(5).children.get(freeIdx);
                target.setContract(this.pendingContract);
                this.pendingContract.listener.onMove(this.pendingContract.copyState());
                // Second argument is half the screen width, e.g. 1080 gives 540.
                SoundManager.playSound(20, GLLib.getScreenWidth() >> 1);
            }
            // Both placement paths show the alert and queue the contract in pendingRewards.
            this.pendingContract.showLongAlert();
            ProductionScreen production = ProductionScreen.getInstance();
            production.pendingRewards.add(this.pendingContract);
        }
    }

    final void showContract(Contract c, boolean alert) {
        this.pendingContract = c;
        applyState(alert);
    }

    public void setContract(Contract c) {
        this.contract = c;
    }

    /**
     * Makes the same choice as a drop in update, but on the given contract itself rather than a
     * copy, and without resetting the preview.
     */
    public final void assignContract(Contract c) {
        this.pendingContract = c;
        if (this.pendingContract.allSlotsDone()) {
            assignFreeSlot();
        } else if (!CartDialog.getInstance().running) {
            ProductionScreen.getInstance().submitReward(this.pendingContract, this);
        }
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        return super.onTouchUp(x, y);
    }

    @Override
    public void update(int deltaMs, int parentX, int parentY) {
        super.update(deltaMs, parentX, parentY);
        // Must run after super.update and before the reads below, since tmpInts is shared scratch.
        // Example: parent (100, 200) with tmpInts [10, 20, 50, 40] gives the rectangle 110..160 by
        // 220..260.
        updateHitArea();
        int screenX = parentX + GeomUtil.tmpInts[0];
        int screenY = parentY + GeomUtil.tmpInts[1];
        int left = screenX;
        int top = screenY;
        int right = screenX + GeomUtil.tmpInts[2];
        int bottom = screenY + GeomUtil.tmpInts[3];
        int pX = PointerInput.getPointerX(0);
        int pY = PointerInput.getPointerY(0);
        if (GeomUtil.isInRect(pX, pY, left, top, right, bottom) && !CartDialog.getInstance().running) {
            // Refreshed from the dragged unit on every frame the pointer is inside, even while the
            // slot is occupied.
            this.pendingContract = ProductionScreen.getInstance().draggedUnit;
            if (this.contract == null && this.pendingContract != null && !this.autoAssigned) {
                // Works on a copy so the dragged unit itself is left unchanged.
                this.pendingContract = this.pendingContract.copyState();
                if (this.pendingContract.allSlotsDone()) {
                    assignFreeSlot();
                } else {
                    applyState(false);
                    if (!CartDialog.getInstance().running) {
                        ProductionScreen.getInstance().submitReward(this.pendingContract, this);
                    }
                }
                this.autoAssigned = true;
            }
        } else {
            this.autoAssigned = false;
        }
    }

    /**
     * Entering places the pending contract in the first free position.
     */
    @Override
    public final void onEnter3() {
        assignFreeSlot();
    }

    /**
     * Exiting shows the empty icon in place of the pending contract's preview.
     */
    @Override
    public final void onExit2() {
        showContract(this.pendingContract, false);
    }

    public abstract void updateHitArea();

    public abstract AnimatedSprite getFillIcon();

    public abstract StaticBox getBadge();

    public abstract TextLabel getEmptyIcon();

    public final Contract getContract() {
        return this.contract;
    }
}
