/*
 * A popup that shows one resource. showItem sets its name from table 44, writes a capacity line
 * made of the resource's font character and cap, and fills layout 5 with the shared ResultPanel.
 * As a CountListener it redraws whenever setCount delivers a new id. Button 3 closes it, and so
 * does a tap that no child handles while the popup runs outside tutorial mode. All three touch
 * handlers report the event as consumed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.listener.CountListener;
import com.solsatra.android.GAND.quest.QuestManager;

public final class ItemListScreen2 extends GroupNode implements CountListener
{
    /**
     * The id of the resource shown. It is also used as the row of table 44 and as the font
     * character index.
     */
    private int itemId;
    private LayoutContainer list;
    
    public ItemListScreen2(final int n, final short[][] array) {
        super(n, array);
        this.setEffects(-1, 75);
        this.markDone();
        this.markLoading();
        this.list = this.getLayout(5);
    }
    
    @Override
    public final void setCount(final int n) {
        this.showItem(n);
    }
    
    @Override
    public final void onHit(final int n) {
        switch (n) {
            case 3: {
                this.resume();
            }
            default: {}
        }
    }
    
    public final void showItem(final int itemId) {
        this.itemId = itemId;
        super.onBack();
        this.getTextLabel(4).setIndexText(OdsTables.getIntValue(44, 3, this.itemId));
        final MessageBuilder number = TextManager.getTextHolder(16797).appendChar(FontManager.getCharAt(this.itemId)).appendNumber(Resources2.getResourceCap(this.itemId), 0);
        this.getTextLabel(2).setItemsAndText(16797, number.parts, number.build());
        // The list is emptied before the shared ResultPanel is populated and added again, so
        // repeated calls leave a single child.
        this.list.clearChildren();
        this.list.alignMode = 2;
        final ResultPanel resultPanel = ResultPanel.getInstance();
        resultPanel.populate(this.itemId, 0, this.list);
        this.list.addChild(resultPanel, 0, 0);
    }
    
    @Override
    public final boolean onTouchDown(final float n, final float n2) {
        super.onTouchDown(n, n2);
        return true;
    }
    
    @Override
    public final boolean onTouchMove(final float n, final float n2) {
        super.onTouchMove(n, n2);
        return true;
    }
    
    @Override
    public final boolean onTouchUp(final float n, final float n2) {
        // The popup closes only when the base class did not handle the release, the popup is
        // running, the gesture counted as a tap, and tutorial mode is off.
        if (!super.onTouchUp(n, n2) && this.isRunning() && InputManager.isTapped() && !QuestManager.getTutorialMode()) {
            this.resume();
        }
        return true;
    }
}
