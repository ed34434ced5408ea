/*
 * A variant of the timed hit stage whose handlers move to their target and have recalculation
 * requested from the start.
 */
package com.solsatra.android.GAND.behavior;

import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.stage.MoveToTargetAction;
import com.solsatra.android.GAND.stage.PathPlanner;

public final class FastHitStage extends TimedHitStage
{
    public FastHitStage(GameStage scene)
    {
        super(scene);
    }

    /**
     * Sets recalcNeeded on each new planner before returning it.
     */
    @Override
    protected final PathPlanner createHandler(SelectionMarker entity)
    {
        PathPlanner hc = new MoveToTargetAction(entity);
        hc.recalcNeeded = true;
        return hc;
    }
}
