/*
 * Result panel (screen 124) that lists up to two unit entries for a slot, plus a caption. populate
 * reads the slot's unlock entries, skips those at -1, and adds a highlighted copy of
 * UnitMoveScreen for each to layout 4, with that copy's element 2 and text item 3 hidden. The
 * first entry is always set up as unit 41 and the second by its own id. Label 0 gets text 16500
 * with the slot's font character appended.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;

import java.util.ArrayList;

public final class ResultPanel extends GroupNode {
    private LayoutContainer panel;

    private int slot;


    public ResultPanel(int i, short[][] data) {
        super(i, data);
    }

    private ResultPanel(GroupNode container, boolean hoverFlag) {
        super(container, hoverFlag);
    }

    public static ResultPanel getInstance() {
        return (ResultPanel) ScreenManager.getScreen(124);
    }

    public final void populate(int i, int j, LayoutContainer layout) {
        slot = i;
        panel = getLayout(4);
        panel.alignMode = 2;
        // Layout 4 is cleared first, so entries from an earlier call do not remain.
        panel.clearChildren();
        // Only indices 0 and 1 of the returned array are read.
        int[] unlocks = Resources2.getUnlockSlots(slot);

        for (int k = 0; k < 2; k++) {
            if (unlocks[k] == -1) {
                continue;
            }
            UnitMoveScreen unit = (UnitMoveScreen) UnitMoveScreen.getInstance().setHighlighted(true);
            panel.addChild(unit, 0, 0);
            int unitId = unlocks[k];
            unit.slot = slot;
            unit.getElement(2).setActive(false);
            unit.getTextItem(3).setActive(false);
            switch (k) {
                case 0: // '\0'
                    unit.setupUnit(41);
                    break;
                case 1: // '\001'
                    unit.setupUnit(unitId);
            }
        }
        MessageBuilder message = TextManager.getTextHolder(16500).appendChar(FontManager.getCharAt(slot));
        ArrayList<TextArg> parts = message.parts;
        getLabel(0).setItemsAndText(0x4074, parts, message.build());
    }

    /**
     * Returns a new copy built from this panel rather than changing this one.
     */
    @Override
    public final Widget setHighlighted(boolean hoverFlag) {
        return new ResultPanel(this, hoverFlag);
    }


}
