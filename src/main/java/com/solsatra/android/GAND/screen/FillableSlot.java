/*
 * Board slot that shows a single contract icon. setContract shows empty label 2 when the contract
 * is null; otherwise it shows sprite 1 with the kind's image at full alpha and zoom 1.0, fitted
 * into the screen rectangle of box 3. Its hit area comes from sized view 4, and its preview
 * widgets are the same sprite 1, label 2 and box 3.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GeomUtil;

public final class FillableSlot extends BoardSlot {
    private AnimatedSprite fillIcon;
    private TextLabel emptyIcon;

    public FillableSlot(int id, short[][] shapes) {
        super(id, shapes);
    }

    public FillableSlot(FillableSlot other, boolean hl) {
        super(other, hl);
    }

    public static FillableSlot getInstance() {
        return (FillableSlot) ScreenManager.getScreen(14);
    }

    @Override
    public final void onHit(int which) {
    }

    @Override
    public final void setContract(Contract c) {
        // The widgets are looked up after super.setContract on every call, so both branches act on
        // the current children; fitToRect reads the box rectangle just written to the shared
        // tmpInts.
        super.setContract(c);
        this.emptyIcon = getTextLabel(2);
        this.fillIcon = getAnimatedSprite(1);
        if (this.contract == null) {
            this.fillIcon.setActive(false);
            this.emptyIcon.setActive(true);
            return;
        }
        this.emptyIcon.setActive(false);
        this.fillIcon.setActive(true);
        this.fillIcon.setAlpha(255);
        this.fillIcon.setZoom(1.0f);
        int kind = this.contract.slot.kind.getValue();
        this.fillIcon.setImageId(DropTable.getSlotCount(kind));
        this.fillIcon.setAnimId(DropTable.getBaseAmount(kind));
        StaticBox badge = getStaticBox(3);
        badge.getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        this.fillIcon.fitToRect(GeomUtil.tmpInts, true, true, true);
    }

    @Override
    public final void updateHitArea() {
        // Writes x and y relative to the parent plus view 4's width and height entries data[6] and
        // data[7], the layout BoardSlot.update reads.
        SizedView view = getSizedView(4);
        com.solsatra.android.GAND.core.GeomUtil.tmpInts[0] = (int) (this.position.x + view.getX());
        com.solsatra.android.GAND.core.GeomUtil.tmpInts[1] = (int) (this.position.y + view.getY());
        com.solsatra.android.GAND.core.GeomUtil.tmpInts[2] = view.data[6];
        com.solsatra.android.GAND.core.GeomUtil.tmpInts[3] = view.data[7];
    }

    @Override
    public final AnimatedSprite getFillIcon() {
        return getAnimatedSprite(1);
    }

    @Override
    public final StaticBox getBadge() {
        return getStaticBox(3);
    }

    @Override
    public final TextLabel getEmptyIcon() {
        return getTextLabel(2);
    }
}
