/*
 * Screen 100, used as a template: obtain returns it and setHighlighted makes copies, which
 * MapScreen2 binds to unlock items. A copy never reports touches as handled.
 */
package com.solsatra.android.GAND.screen;

public final class PopupPanel extends GroupNode {
    public PopupPanel(final int id, final short[][] layout) {
        super(id, layout);
    }

    private PopupPanel(final PopupPanel popupPanel, final boolean flag) {
        super(popupPanel, flag);
    }

    public static PopupPanel obtain() {
        return (PopupPanel) ScreenManager.getScreen(100);
    }

    @Override
    public final Widget setHighlighted(final boolean flag) {
        return new PopupPanel(this, flag);
    }

    @Override
    public final boolean onTouchDown(final float x, final float y) {
        // The superclass still receives the press, but returning false lets a containing
        // LinearLayout offer it to the next child.
        super.onTouchDown(x, y);
        return false;
    }

    @Override
    public final boolean onTouchMove(final float x, final float y) {
        return false;
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        return false;
    }
}
