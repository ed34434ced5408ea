/*
 * Popup (screen 96) that sets a title in label 2 and a body in label 3, taken from the caller's
 * ids, from table lookups or from a built message. It then enlarges itself by one font ascent for
 * each body line beyond the third. A touch down, a touch move once InputManager reports movement,
 * or a touch up while centered each call resume. grownBy remembers the growth already applied, so
 * the background and children only shift by the difference.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.gllib.anim.BitmapFont;

import java.util.ArrayList;

public final class ItemDescription
        extends GroupNode {
    /**
     * Set by setEntry; when true, a touch up also calls resume.
     */
    boolean centered;
    private int grownBy;

    public ItemDescription(int i, short[][] data) {
        super(i, data);
        setEffects(0x4c, -1);
        markLocked();
    }

    public static ItemDescription getInstance() {
        return (ItemDescription) ScreenManager.getScreen(96);
    }

    /**
     * Passes k as the mode and 0 as the table index, so modes 0 and 1 read index 0 of their
     * tables.
     */
    public final void setEntry(int i, int j, int k, boolean flag) {
        centered = flag;
        buildLabel(i, j, 0, k);
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        resume();
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        if (InputManager.isMoved()) {
            resume();
        }
        return false;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        if (centered) {
            resume();
        }
        return false;
    }

    /**
     * i and j are the title and body text ids, and mode l can replace them. Modes 0 and 1 read
     * them from two OdsTables cells indexed by k, and mode 2 keeps the caller's ids. Mode 3 uses
     * fixed ids and, unless population is at its maximum, builds a message with the current
     * capacity. Any other mode sets both to -1.
     */
    public final void buildLabel(int i, int j, int k, int l) {
        ArrayList<TextArg> parts = null;
        String s = null;
        MessageBuilder message;

        switch (l) {
            case 0: // '\0'
                i = OdsTables.getIntValue(0x2c, 3, k);
                j = OdsTables.getIntValue(0x2c, 4, k);
                s = null;
                message = null;
                break;

            case 1: // '\001'
                i = OdsTables.getIntValue(0, 0x1b, k);
                j = OdsTables.getIntValue(0, 30, k);
                s = null;
                message = null;
                break;

            case 2: // '\002'
                s = null;
                message = null;
                break;

            case 3: // '\003'
                if (Progression.isPopulationMax()) {
                    message = null;
                    j = 16806;
                    parts = null;
                } else {
                    j = 16513;
                    message = TextManager.getTextHolder(16768).appendNumber(Progression.getCurrentCapacity(), 1);
                    parts = message.parts;
                    s = message.build();
                }
                i = 2271;
                break;

            default:
                s = null;
                message = null;
                j = -1;
                i = -1;
                break;
        }
        // A built message goes to label 3 with its parts; without one, only the text id is set.
        getLabel(2).setIndexText(i);
        TextLabel label = getLabel(3);
        if (message != null) {
            label.setItemsAndText(j, parts, s);
        } else {
            label.setIndexText(j);
        }
        BitmapFont font = FontManager.getCurrentFont();
        // The built string is measured when there is one, else the text for id j, and element 0 of
        // the result is taken as the line count.
        int lines = font.buildLayout(s == null ? TextManager.getText(j) : s, label.getHeight(), 0, false, 1.0F)[0];
        // Each line beyond the third adds one ascent: 5 lines with ascent 18 give 36, while 3
        // lines or fewer give 0.
        int extra = lines > 3 ? font.ascent * (lines - 3) : 0;
        // grow the panel for every line beyond the third; the callers place the panel anew, the
        // background, the label and sprite 1 keep the growth already applied
        if (extra > 0) {
            setOffsetY(getY() - extra);
        }
        // Only the change since the last call is applied. With grownBy 36 and a new extra of 18,
        // the background shrinks by 18, and label 3 and sprite 1 move by 18/2 - 36/2 = -9.
        if (extra != grownBy) {
            AnimatedSprite background = getSprite(0);
            int delta = extra - grownBy;
            background.setAltHeight(background.getAltHeight() + delta);
            label.setOffsetY(label.getY() + extra / 2 - grownBy / 2);
            AnimatedSprite m2 = getSprite(1);
            int y = m2.getY();
            m2.setOffsetY(extra / 2 - grownBy / 2 + y);
            grownBy = extra;
        }
    }
}
