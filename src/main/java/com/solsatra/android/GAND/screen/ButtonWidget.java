/*
 * Provides a panel that consumes every touch it receives. Down, move and up are first passed to
 * the children and then reported as handled. The panel calls resume() when button 2 is hit or when
 * a touch goes down outside its rectangle. That rectangle starts at sized view 0's position and
 * takes the panel's own width and height.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.PointerInput;

public final class ButtonWidget extends GroupNode
{
    LinearLayout handle;

    public ButtonWidget(int i, short aS[][])
    {
        super(i, aS);
        markLoading();
        setEffects(76, 75);
        handle = new LinearLayout(1);
    }

    public static ButtonWidget getInstance()
    {
        return (ButtonWidget)ScreenManager.getScreen(136);
    }

    @Override
    public final void onHit(int i)
    {
        switch(i)
        {
        default:
            break;

        case 2: // '\002'
            resume();
            break;
        }
    }

    @Override
    public final boolean onTouchDown(float x, float y)
    {
        // The children get the touch first, so a button hit inside is processed before the outside
        // test runs.
        super.onTouchDown(x, y);
        if(isPointerOutside())
            resume();
        return true;
    }

    @Override
    public final boolean onTouchMove(float x, float y)
    {
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y)
    {
        super.onTouchUp(x, y);
        return true;
    }

    @Override
    public final boolean isPointerOutside()
    {
        // Only the origin comes from sized view 0. With the view at (40, 60) and a 200×100 panel,
        // a pointer at x = 250 lies outside because 250 > 240.
        SizedView scrollableWidget = this.getSizedView(0);
        int i = scrollableWidget.getX();
        int j = scrollableWidget.getY();
        int k = this.getWidth() + i;
        int l = this.getHeight() + j;
        return PointerInput.getPointerX(PointerInput.activePointer) < i || PointerInput.getPointerX(PointerInput.activePointer) > k || PointerInput.getPointerY(PointerInput.activePointer) < j || PointerInput.getPointerY(PointerInput.activePointer) > l;
    }
}
