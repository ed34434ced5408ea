/*
 * Provides a panel titled "Metric" that is registered with InputManager while it runs.
 * setRunningState adds it as an input listener when it starts and schedules its removal when it
 * stops. Button 2, or an unhandled tap outside the panel, stops it. onSuspend fills in the title,
 * the close button and two +/- button pairs.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;

public final class MetricScreen extends GroupNode
{

    public MetricScreen(int i, short aS[][])
    {
        super(i, aS);
    }

    @Override
    public final void onHit(int i)
    {
        switch(i)
        {
        default:
            break;

        case 2: // '\002'
            // Closing goes through setRunningState so the input listener is also removed.
            setRunningState(false);
            break;
        }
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
        super.onTouchMove(x, y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x, float y)
    {
        // Closes only on a tap that no child handled and for which isPointerOutside() reports true.
        if(!super.onTouchUp(x, y) && InputManager.isTapped() && isPointerOutside())
            setRunningState(false);
        return true;
    }

    @Override
    public final void setRunningState(boolean flag)
    {
        // The base state change runs before the listener is added or removed.
        super.setRunningState(flag);
        if(flag)
            InputManager.addListener(this);
        else
            InputManager.scheduleRemoval(this);
    }

    @Override
    public final void onSuspend()
    {
        // Captions are fixed strings, not looked up through TextManager; buttons 5/6 and 7/8 form
        // the two +/- pairs.
        getLabel(1).setText("Metric");
        getButton(2).setText("X");
        getButton(5).setText("+");
        getButton(6).setText("-");
        getButton(7).setText("+");
        getButton(8).setText("-");
    }
}
