/*
 * Shows one item slot and places the shared ItemDescription popup for it. bindItem stores the slot
 * index and view type, and loads image and amount values from DropTable only for types 0 and 3.
 * draw records the offset it was called with. drawItem uses that offset to place the popup, so it
 * relies on a draw having already happened.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GeomUtil;

public final class ItemView extends TextItemSprite {
    private boolean isHighlighted() {
        // The data[38] flag that is passed to the popup.
        return this.data[38] == 1;
    }

    private int iCrtItemIdx;
    private int currItemState;
    private float lastTouchX;
    private float lastTouchY;

    public ItemView(int id, short[] data) {
        super(id, data);
    }

    @Override
    public final void setActive(boolean active) {
        super.setActive(active);
    }

    public final void bindItem(int slotIndex, int viewType) {
        this.iCrtItemIdx = slotIndex;
        if (viewType == 0 || viewType == 3) {
            this.setImageId(DropTable.getSlotCount(slotIndex));
            this.setPrimaryIndex(DropTable.getBaseAmount(slotIndex));
            this.setHighlightImageId(DropTable.getBaseAmount(slotIndex));
        }

        this.currItemState = viewType;
    }

    public final void drawItem() {
        // Only data[34] == 0 shows a popup; any other value does nothing.
        switch(this.data[34]) {
        case 0:
            int xBias;
            if (this.currItemState == 1) {
                // Type 1 shifts the popup by a fixed 35. Other types shift it by half the
                // element's bounds width, so bounds from 10 to 90 give 40.
                xBias = 35;
            } else {
                super.computeBounds(GeomUtil.tmpInts);
                xBias = (GeomUtil.tmpInts[2] - GeomUtil.tmpInts[0]) / 2;
            }

            SpriteLoader.getSprite(this.data[6]).readFrameRect(this.data[7], 0, super.bounds);
            ItemDescription description = ItemDescription.getInstance();
            description.onBack();
            // A zero draw offset falls back to the element's x plus the frame's left bound.
            description.setX((this.lastTouchX == 0.0F ? this.getX() + super.bounds[0] : this.lastTouchX + this.getX()) - (float)xBias);
            description.setY(this.lastTouchY == 0.0F ? this.getY() : this.lastTouchY + this.getY());
            // Type 2 fills the popup from data[37] and data[36]; the other types build the label
            // from the slot index.
            if (this.currItemState == 2) {
                description.setEntry(this.data[37], this.data[36], this.currItemState, isHighlighted());
            } else {
                int iCell = this.iCrtItemIdx;
                int usageHint = this.currItemState;
                boolean frame = isHighlighted();
                description.buildLabel(0, 0, iCell, usageHint);
                description.centered = frame;
            }
            break;
        default:
            break;
        }

    }

    @Override
    public final boolean draw(float x, float y) {
        this.lastTouchX = x;
        this.lastTouchY = y;
        return super.draw(x, y);
    }
}
