/*
 * Provides a popup that claims every touch, so nothing beneath it receives input while it gets
 * events. Touch-down and touch-up go to the children first. Moves are swallowed without reaching
 * them. setHighlighted returns a new copy rather than changing this popup.
 */
package com.solsatra.android.GAND.screen;

public final class PopupWidget extends GroupNode
{

    public PopupWidget(int i, short aS[][])
    {
        super(i, aS);
    }

    private PopupWidget(PopupWidget imageNode, boolean flag)
    {
        super(imageNode, flag);
    }

    public static PopupWidget getInstance()
    {
        return (PopupWidget)ScreenManager.getScreen(39);
    }

    @Override
    public final Widget setHighlighted(boolean flag)
    {
        return new PopupWidget(this, flag);
    }

    @Override
    public final boolean onTouchDown(float x, float y)
    {
        super.onTouchDown(x, y);
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y)
    {
        // Moves are not passed to super, so children see down and up but never a move.
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y)
    {
        super.onTouchUp(x, y);
        return true;
    }
}
