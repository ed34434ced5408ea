/*
 * Pointer listener bound to one RadarHud; it ignores actions. On a move, while the owner's
 * showArrow is set, it gives sprite 17 the target's last index as animation id, or a mode-based id
 * when that index is negative. It then moves element 17 to the pointer.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.gllib.anim.PointerListener;

final class TouchHandler implements PointerListener
{
    private RadarHud owner;

    public TouchHandler(RadarHud radarHudGroup)
    {
        owner=radarHudGroup;
    }

    @Override
    public final void onAction(char c,float x,float y)
    {}

    @Override
    public final void onMove(float x,float y)
    {
        if(owner.showArrow)
        {
            // The owner's target must be non-null here.
            int index=owner.target.getLastIndex();

            // no own icon: pick one by mode
            if(index<0)
            {
                switch(owner.mode)
                {
                    case 0:
                        index=200;
                        break;

                    case 2:
                        index=433;
                        break;

                    case 4:
                        index=434;
                        break;

                    default:
                        index=201;
                        break;
                }
            }

            owner.getSprite(17).setAnimId(index);
            // Adding 0.5 before the cast rounds non-negative positions, e.g. 10.6 becomes 11.
            owner.getElement(17).setPosition((int)(x+0.5f),(int)(0.5f+y));
        }
    }
}
