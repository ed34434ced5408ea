/*
 * A reward slot bound to a BattleScene that draws a single fixed sprite over the scene and never
 * reports itself as playable or complete. claim hands this slot to the PurchaseScreen2 singleton,
 * while runRewardSequence and reset both clear the scene's controller and overlay and stop
 * listening for resource changes.
 */
package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.screen.PurchaseScreen2;

import org.json.JSONObject;

public final class ResultPanel extends RewardSlot
{
    public JSONObject payload = null;

    public ResultPanel(BattleScene result)
    {
        super(result);
    }

    @Override
    public void refreshState()
    {
        ItemGroup otherGroup = this.order.overlayStyle;
        // The group is cleared first so repeated refreshes leave only one sprite; node coordinates
        // are truncated to int.
        otherGroup.clear();
        float[] position = this.order.getNodePosition(this.order.getRenderMode());
        Sprite otherSprite = new Sprite(7, 529);
        otherSprite.translate((int)position[0], (int)position[1], (int)position[2]);
        otherGroup.addItem(otherSprite, false, false);
    }

    @Override
    public boolean isPlayable()
    {
        return false;
    }

    @Override
    public void claim()
    {
        PurchaseScreen2 purchase = PurchaseScreen2.getInstance();
        purchase.purchase = this;
        purchase.onBack();
    }

    @Override
    public boolean isComplete()
    {
        return false;
    }

    @Override
    public boolean runRewardSequence()
    {
        this.order.clearController();
        this.order.overlayStyle.clear();
        Resources2.removeListener(this);
        // Returning true reports the sequence as done immediately, since no reward animation runs
        // here.
        return true;
    }

    @Override
    public void reset()
    {
        runRewardSequence();
    }
}
