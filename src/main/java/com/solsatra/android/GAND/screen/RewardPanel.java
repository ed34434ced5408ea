/*
 * Reward popup that credits coins (resource 3) and gems (resource 4) and shows the amounts.
 * onSuspend writes the labels, adds each positive amount through applyResourceGain and reports a
 * stats event for it. resume subtracts those same amounts and passes them to collectables of each
 * type spawned at button 1. The coins and gems fields are read by both methods, and hitting widget
 * 1 runs resume.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.actor.Collectable;

public final class RewardPanel extends GroupNode
{
    public int coins;
    public int gems;

    public RewardPanel(int id,short[][]data)
    {
        super(id,data);
        setEffects(76,75);
        setFrozen();
    }

    public static RewardPanel obtain()
    {
        return(RewardPanel)ScreenManager.getScreen(132);
    }

    @Override
    public final void resume()
    {
        super.resume();

        TextItemSprite root=getButton(1);
        // The spawn point is button 1's position shifted by half its height on both axes.
        int x=root.getX()+root.getHeight()/2;
        int y=root.getY()+root.getHeight()/2;

        if(coins>0)
        {
            // Takes back the coins onSuspend added and passes the same count to the spawned
            // collectables; gems below work the same way.
            Resources2.applyResourceGain(3,-coins);
            Collectable.spawnAtSpot(3,coins,x,y);
        }

        if(gems>0)
        {
            Resources2.applyResourceGain(4,-gems);
            Collectable.spawnAtSpot(4,gems,x,y);
        }
    }

    @Override
    public final void onHit(int widgetID)
    {
        switch (widgetID)
        {
            case 1:
                resume();
                break;

            default:
                break;
        }
    }

    @Override
    public final boolean onTouchDown(float x,float y)
    {
        // Each touch handler calls the base and then returns true whatever the base returned.
        super.onTouchDown(x,y);
        return true;
    }

    @Override
    public final void onBack()
    {
        super.onBack();
    }

    @Override
    public final boolean onTouchMove(float x,float y)
    {
        super.onTouchMove(x,y);
        return true;
    }

    @Override
    public final boolean onTouchUp(float x,float y)
    {
        super.onTouchUp(x,y);
        return true;
    }

    @Override
    public final void onSuspend()
    {
        super.onSuspend();

        // When at most one amount is positive, label 2 shows it; when both are, labels 3 and 4
        // show coins and gems.
        boolean dualResource=coins>0&&gems>0;

        if (!dualResource)
        {
            // Falls back to gems when coins is not positive, so with both at zero label 2 shows
            // the gem character and 0.
            int type=coins>0?3:4;
            int amount=coins>0?coins:gems;
            TextLabel label=getLabel(2);
            label.setActive(true);

            MessageBuilder builder;
            builder= TextManager.getTextHolder(16681)
                    .appendChar(FontManager.getCharAt(type))
                    .appendNumber(amount,1);

            label.setItemsAndText(16681,builder.parts,builder.build());
        }
        else
        {
            TextLabel label=getLabel(3);
            label.setActive(true);

            MessageBuilder builder;
            builder=TextManager.getTextHolder(16681)
                    .appendChar(FontManager.getCharAt(3))
                    .appendNumber(coins,1);

            label.setItemsAndText(16681,builder.parts,builder.build());

            label=getLabel(4);
            label.setActive(true);

            builder=TextManager.getTextHolder(16681)
                    .appendChar(FontManager.getCharAt(4))
                    .appendNumber(gems,1);

            label.setItemsAndText(16681,builder.parts,builder.build());
        }

        if(coins>0)
        {
            Resources2.applyResourceGain(3,coins);
            // Coins go in the eighth value slot of the event, gems in the seventh slot below.
            StatsReporter.trackEventBasic(0,230188,0,0,0,0,0,coins,0);
        }

        if(gems>0)
        {
            Resources2.applyResourceGain(4,gems);
            StatsReporter.trackEventBasic(0,230188,0,0,0,0,gems,0,0);
        }
    }
}
