/*
 * A panel whose resume() runs the base resume and tells UpgradeMenu2 about item 4. While remaining
 * is positive, it also decrements it, reopens through onBack() and shows text 8312 with
 * savedIndex. Action 5 is the only action handled, and it calls resume(). Touches go to the base
 * class and are consumed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.MessageBuilder;

public final class RepeatScreen extends GroupNode {
    private int remaining = 0;
    private int savedIndex = 0;

    public RepeatScreen(int index, short[][] def) {
        super(index, def);
    }

    @Override
    public final void resume() {
        super.resume();
        UpgradeMenu2.getInstance().onItemChanged(4);
        if (remaining > 0) {
            // Both fields are saved before super.onBack() and restored after it, so that call
            // cannot change them. For example, remaining 3 becomes 2 and the same savedIndex is
            // shown.
            int saved = savedIndex;
            int next = --remaining;
            super.onBack();
            remaining = next;
            savedIndex = saved;

            // savedIndex is appended as a number to text 8312's holder with a second argument of
            // 1. Label 3 then receives both the holder's parts and the built string.
            MessageBuilder mb = TextManager.getTextHolder(8312).appendNumber(saved, 1);
            getLabel(3).setItemsAndText(8312, mb.parts, mb.build());
        }
    }

    @Override
    public final void onHit(int action) {
        switch (action) {
            case 5:
                resume();
                break;
            default:
                break;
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
        return true;
    }
}
