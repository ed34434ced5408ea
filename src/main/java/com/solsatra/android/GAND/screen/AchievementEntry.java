/*
 * Shows one resource item as a row. bindItem looks up the item's image and amount indices in
 * DropTable, shows them on either item view 2 or button 1, and writes the amount into label 4.
 * Rows are made by cloning the registered template with setHighlighted, and showItem binds them
 * with the live resource amount. A tap on button 1 reports the row's item id to the static
 * tapListener when one is set.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.listener.CountListener;

public final class AchievementEntry extends GroupNode {

    /**
     * Shared by every row; onHit calls it only when it is non-null.
     */
    static CountListener tapListener;
    int itemId;
    /**
     * Set only by showItem; once true, bindItem draws on item view 2 instead of button 1.
     */
    private boolean useSecondLayer;
    boolean dimmed;

    public AchievementEntry(int id, short[][] data) {
        super(id, data);
    }

    private AchievementEntry(final AchievementEntry achievementEntry, final boolean b) {
        super(achievementEntry, b);
    }

    public static AchievementEntry getInstance() {
        return (AchievementEntry) ScreenManager.getScreen(78);
    }

    public final void bindItem(int itemId, final int amount) {
        this.itemId = itemId;
        final int slotCount = DropTable.getSlotCount(itemId);
        final int baseAmount = DropTable.getBaseAmount(itemId);
        ItemView view = this.getItemView(2);
        TextItemSprite sprite = view;
        TextItemSprite otherSprite = this.getButton(1);
        // Both candidates are hidden first, so exactly one ends up active even when a row is
        // rebound after useSecondLayer changed.
        view.setActive(false);
        otherSprite.setActive(false);
        if (!this.useSecondLayer) {
            sprite = otherSprite;
        }
        sprite.setImageId(slotCount);
        sprite.setPrimaryIndex(baseAmount);
        sprite.setHighlightImageId(baseAmount);
        sprite.setActive(true);
        final TextLabel progressLabel = this.getLabel(4);
        final MessageBuilder builder = TextManager.getTextHolder(16800).appendNumber(amount, 1);
        progressLabel.setItemsAndText(16800, builder.parts, builder.build());
        DropTable.applyTypeLayout(this.getAnimatedSprite(0), itemId);
    }

    /**
     * Returns a fresh copy built from this row; list screens use it to stamp out rows from the
     * registered template.
     */
    @Override
    public final Widget setHighlighted(final boolean b) {
        return new AchievementEntry(this, b);
    }

    public final void bindItemById(final int id) {
        this.bindItem(id, Resources2.getResourceAmount(id));
    }

    @Override
    public final void onHit(final int buttonId) {
        if (buttonId == 1) {
            if (AchievementEntry.tapListener != null) {
                AchievementEntry.tapListener.setCount(this.itemId);
            }
        }
    }

    public final void showItem(final int itemId2, final boolean b) {
        this.useSecondLayer = true;
        this.bindItemById(itemId2);
        this.getItemView(2).bindItem(this.itemId, 0);
    }

    @Override
    public final boolean draw(final float x, final float y) {
        if (this.dimmed) {
            final TextItemSprite sprite = this.getButton(1);
            // Pressed look: while button 1 is visible and selected it is drawn at 90% size, then
            // set back to full size after drawing, so the zoom never outlasts this frame.
            if (sprite.isVisible() && sprite.isSelected2()) {
                sprite.setZoom(0.9f);
            }
            super.draw(x, y);
            sprite.setZoom(1.0f);
            return false;
        } else {
            return super.draw(x, y);
        }
    }

}
