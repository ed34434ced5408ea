/*
 * Group node whose highlighted variant is a new instance built by the GroupNode copy constructor
 * from this node and the flag, not through GuiElement.create.
 */
package com.solsatra.android.GAND.screen;

public final class GuiElementCopy extends GroupNode {
    public GuiElementCopy(final int type, final short[][] data) {
        super(type, data);
    }

    private GuiElementCopy(final com.solsatra.android.GAND.screen.GuiElementCopy other, final boolean highlighted) {
        super(other, highlighted);
    }

    @Override
    public final Widget setHighlighted(final boolean highlighted) {
        return new com.solsatra.android.GAND.screen.GuiElementCopy(this, highlighted);
    }
}
